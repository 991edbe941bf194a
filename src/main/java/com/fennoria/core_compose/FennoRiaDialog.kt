/*
 * Shows a Material alert dialog with an optional header, a styled message and a single OK button.
 * The titled variant builds a header of the launcher icon above centred title text, then hands
 * everything to the content variant. That variant composes nothing while visible is false. The
 * caller owns visibility: OK and dismissal only run the callbacks, so the caller must set visible
 * to false to close the dialog.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.common.R as CommonResourceR
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.R

@Composable
fun FennoRiaDialog(
    visible: Boolean,
    titleText: String?,
    text: AnnotatedString,
    textStyle: TextStyle? = null,
    onOkClick: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    // A null titleText becomes a null content slot, so the dialog gets no title area at all rather
    // than an empty one.
    val content: (@Composable () -> Unit)? =
        if (titleText == null) {
            null
        } else {
            {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // アプリアイコン
                    Image(
                        painter = painterResource(id = R.drawable.ic_launcher),
                        contentDescription = null,
                        modifier = Modifier
                            .size(36.dp),
                    )
                    // padding(8.dp) on an empty Spacer adds 8dp on each side, giving a 16dp gap
                    // between the icon and the title.
                    Spacer(modifier = Modifier.padding(8.dp))
                    // タイトル
                    Text(
                        text = titleText,
                        fontSize = 18.sp,
                        color = TPColor.TEXT_COLOR_LIGHT.toColor,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    FennoRiaDialog(
        visible,
        content,
        text,
        textStyle,
        onOkClick,
        onDismiss,
    )
}

@Composable
fun FennoRiaDialog(
    visible: Boolean,
    content: @Composable (() -> Unit)?,
    text: AnnotatedString,
    textStyle: TextStyle? = null,
    onOkClick: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    // Returning before AlertDialog means no dialog window exists at all while hidden.
    if (!visible) return

    // Back press or an outside tap calls onDismissRequest, and the default onDismiss does nothing,
    // so the dialog stays up until the caller changes visible.
    AlertDialog(
        modifier = Modifier.padding(8.dp),
        onDismissRequest = { onDismiss() },
        shape = RoundedCornerShape(8.dp),
        title = content,
        text = {
            Text(
                text = text,
                fontSize = 16.sp,
                lineHeight = 20.sp,
                style = textStyle ?: LocalTextStyle.current,
            )
        },
        confirmButton = {
            TPComposeUtil.DialogFlatButton(
                text = stringResource(id = CommonResourceR.string.common_ok),
                onClick = onOkClick
            )
        },
    )
}

/**
 * Renders the titled variant with sample strings so the header layout can be checked in the IDE.
 */
@Preview("normal", widthDp = 320, heightDp = 530,)
@Composable
private fun FennoRiaDialogPreview() {
    FennoRiaDialog(
        visible = true,
        titleText = "Title",
        text = AnnotatedString("This is a message."),
        onOkClick = {},
        onDismiss = {},
    )
}
