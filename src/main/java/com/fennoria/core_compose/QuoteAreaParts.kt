package com.fennoria.core_compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity

/**
 * What a quote area shows in place of a muted post: why it is hidden.
 */
@Composable
fun MuteReasonText(muteCheckResult: MuteCheckResult, scale: Float, theme: Theme) {
    val reason = when (muteCheckResult) {
        MuteCheckResult.User, MuteCheckResult.QuotePostUserMuted -> stringResource(R.string.muted_by_user)
        MuteCheckResult.App -> stringResource(R.string.muted_by_app)
        MuteCheckResult.Word, MuteCheckResult.QuotePostWordMuted -> stringResource(R.string.muted_by_word)
        MuteCheckResult.None -> ""
    }
    QuoteNoticeText(reason, scale, theme)
}

/**
 * What a quote area shows in place of a post of a user the account blocks.
 */
@Composable
fun BlockingText(scale: Float, theme: Theme) {
    QuoteNoticeText(stringResource(R.string.blocking), scale, theme)
}

@Composable
private fun QuoteNoticeText(text: String, scale: Float, theme: Theme) {
    Text(
        text,
        modifier = Modifier.padding(top = 1.dp),
        textAlign = TextAlign.Start,
        style = TextStyle(
            color = Color(theme.dateTextColor.value),
            fontSize = 10.sp * scale,
            fontFamily = TPComposeFontProvider.myFontFamily,
        ),
    )
}

/**
 * The first picture of a quoted post as a small thumbnail, blurred when asked.
 */
@Composable
fun QuoteMedia(mediaList: List<RenderMediaEntity>, blurred: Boolean) {
    val media = mediaList.firstOrNull() ?: return
    val modifier = Modifier.size(64.dp)
    AsyncImage(
        model = media.thumbnailUrl ?: media.url,
        contentDescription = media.extAltText,
        contentScale = ContentScale.Crop,
        modifier = if (blurred) modifier.blur(8.dp) else modifier,
    )
}
