/*
 * Renders the review prompt: the app icon, a confirmation message with the app name inserted into
 * a format string, and a Cancel/Yes button row. Cancel goes through the view model's dismiss,
 * which emits a dismiss event to whoever collects it. Yes only calls the caller's callback, so the
 * screen itself does not close anything when Yes is pressed.
 */
package com.fennoria.review

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.fennoria.common.R as CommonResourceR
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.R as SharedCoreResourceR

@Preview
@Composable
private fun Preview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    MaterialTheme {
        // The preview builds a fresh view model and a no-op Yes callback, so pressing Cancel here
        // emits a dismiss event that has no collector.
        ReviewDialogScreen(
            ReviewDialogViewModel(),
            onYesClick = {},
        )
    }
}

@Composable
fun ReviewDialogScreen(
    model: ReviewDialogViewModel,
    onYesClick: () -> Unit,
) {
    // The theme is read at composition, and the message text takes its colour from this theme's
    // systemTextColor.
    val currentTheme = Theme.currentTheme

    // The transparent background lets the hosting window show through. Content is padded 16dp on
    // every side, stacked from the top and centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TPColor.COLOR_TRANSPARENT.toColor)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so a null contentDescription makes accessibility services skip
        // it.
        Image(
            painter = painterResource(id = SharedCoreResourceR.drawable.ic_launcher),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The app name is resolved first and passed as the format argument of the confirm message
        // string.
        val reviewConfirmMessage = stringResource(
            PublicResourceR.string.review_confirm_message,
            stringResource(SharedCoreResourceR.string.app_name))
        Text(
            reviewConfirmMessage,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = currentTheme.systemTextColor.toColor,
            style = MaterialTheme.typography.body1,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Both buttons are fixed at 120dp with 16dp between them, so the row is 120 + 16 + 120 =
        // 256dp wide and is centred by the column.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // キャンセルボタン
            TPComposeUtil.NormalButton(text = stringResource(CommonResourceR.string.common_cancel), onClick = { model.dismiss() }, modifier = Modifier.width(120.dp))
            // OKボタン
            TPComposeUtil.NormalButton(text = stringResource(CommonResourceR.string.common_yes), onClick = onYesClick, modifier = Modifier.width(120.dp))
        }
    }
}
