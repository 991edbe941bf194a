/*
 * Draws the frame that holds a quoted post. It fills the width and uses a 1dp border and 8dp
 * rounded corners, with the colour read from Theme.currentTheme at composition. The frame takes no
 * clicks itself. It only shows the indication for presses that the caller's clickable reports to
 * the shared interactionSource.
 */
package com.fennoria.core_compose

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.fennoria.domain.Theme

/**
 * The rounded frame a quoted post is drawn in, in the current theme's divider colour. Presses
 * reported to interactionSource show on the whole frame.
 */
@Composable
fun QuoteBox(
    interactionSource: MutableInteractionSource,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same shape is used for the clip and the border, so both follow the same rounded corners.
    val shape = RoundedCornerShape(8.dp)
    // The order of modifiers matters here. The 4dp vertical padding lies outside the frame. The
    // clip comes before the indication, so the indication is cut to the corners. The 8dp inner
    // padding comes last, so it insets the content while the indication still covers the whole
    // frame.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .border(1.dp, Theme.currentTheme.listDividerColor.toColor, shape)
            .indication(interactionSource, LocalIndication.current)
            .padding(8.dp),
        content = content,
    )
}
