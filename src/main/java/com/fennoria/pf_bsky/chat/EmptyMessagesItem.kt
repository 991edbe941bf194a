package com.fennoria.pf_bsky.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.toColor
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R

/**
 * List item shown while the conversation has no messages.
 */
internal fun EmptyMessagesItem(
    fontScale: Float,
    theme: Theme,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.no_messages_yet),
        style = TextStyle(
            fontSize = 12.sp * fontScale,
            fontFamily = TPComposeFontProvider.myFontFamily,
            color = theme.bodyTextColor.toColor,
        ),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
    )
}
