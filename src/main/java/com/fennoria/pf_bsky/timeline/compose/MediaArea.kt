/*
 * Chooses how a post's embed is drawn: an image grid, a video or an external link card. Blur is
 * decided once, from the post's labels and the user's blur settings, and is passed to the image
 * and video renderers only.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.CardArea
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedViewUnion
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsLabel

@Composable
fun MediaArea(
    embedViewUnion: EmbedViewUnion?,
    labels: List<LabelDefsLabel?>?,
    theme: Theme,
    cardWidthFloat: Float,
    imageHeight: Dp,
    onClickImage: (Int) -> Unit,
    onLongClickImage: (Int) -> Unit,
    onClickVideo: () -> Unit,
    onLongClickVideo: () -> Unit,
    onClickLink: (uri: String) -> Unit,
    onLongClickLinkArea: (cardAreaItem: EmbedExternalViewExternal) -> Unit,
) {
    // A non-null type marks the post as sensitive, and the same value is handed on to the image
    // and video areas.
    val type = BsSensitiveType.extract(labels?.filterNotNull())
    val blurSensitive = type != null
    // Blur applies when all images are set to blur, or when sensitive blurring is on and the post
    // is sensitive. For example, all-blur off, sensitive-blur on and a null type gives no blur.
    val useBlur = TPConfig.displayAllImagesAsBlur.value || (TPConfig.displaySensitiveImagesAsBlur.value && blurSensitive)
    when (embedViewUnion) {
        is EmbedImagesView -> {
            ImageArea(embedViewUnion, useBlur, type, theme, cardWidthFloat, imageHeight, onClickImage, onLongClickImage)
        }

        is EmbedVideoView -> {
            VideoArea(embedViewUnion, useBlur, type, theme, cardWidthFloat, imageHeight, onClickVideo, onLongClickVideo)
        }

        is EmbedExternalView -> {
            CardArea(embedViewUnion, cardWidthFloat, theme, onClickLink, onLongClickLinkArea)
        }

        else -> {
            // Any other embed kind, or a null embed, draws nothing and only logs its class name; a
            // null embed logs "null".
            println("MediaArea: unsupported media type: ${embedViewUnion?.let { it::class.java.simpleName }}")
        }
    }
}
