/*
 * Renders a post's image embed by collecting its render-ready media and passing them to the shared
 * UniversalImageArea. Long presses trigger haptic feedback before the tapped position is
 * forwarded, and the sensitivity type supplies the text shown over blurred images.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import com.fennoria.core_bsky.BsRenderMediaUtil
import com.fennoria.core_bsky.BsSensitiveType
import com.fennoria.core_compose.UniversalImageArea
import com.fennoria.domain.Theme
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView

@Suppress("UnnecessaryVariable")
@Composable
internal fun ImageArea(
    view: EmbedImagesView?,
    renderMediaBlurred: Boolean,
    sensitiveType: BsSensitiveType?,
    theme: Theme,
    textScale: Float,
    paddingDp: Dp,
    onClickImage: (position: Int) -> Unit,
    onLongClickImage: (position: Int) -> Unit,
) {
    val mediaList = BsRenderMediaUtil.collectRenderMediaEntities(view)
    // Nothing is composed when the collected list is null or empty, so callers can pass any post's
    // embed without checking it first.
    if (!mediaList.isNullOrEmpty()) {
        // The composition local is read here because the long-press lambda runs outside
        // composition and cannot read it there.
        val haptic = LocalHapticFeedback.current
        val sensitiveText = sensitiveType?.displayText
        UniversalImageArea(
            images = mediaList,
            blurImages = renderMediaBlurred,
            overlayText = sensitiveText,
            theme = theme,
            textScale = textScale,
            paddingDp = paddingDp,
            onClickImage = onClickImage,
            onLongClickImage = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongClickImage.invoke(it)
            },
        )
    }
}
