/*
 * Draws a logo with a smaller icon overlaid at its bottom-right corner, inside a fixed 130dp box.
 */
package com.fennoria.login.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.fennoria.core_compose.toColor
import com.fennoria.domain.Theme

@Composable
fun CompositeLogoWithIcon(
    theme: Theme,
    logoPainter: Painter,
    iconPainter: Painter
) {
    // The centered 100dp logo spans 15 to 115dp on each axis. The 40dp icon, with 5dp end padding,
    // spans 85 to 125dp horizontally and 90 to 130dp vertically, so it overlaps the logo's corner
    // by 30 by 25dp.
    Box(
        modifier = Modifier
            .size(130.dp)
    ) {
        // ContentScale.Fit keeps the logo's aspect ratio within the 100dp square. A null
        // contentDescription marks both images as decorative.
        Image(
            painter = logoPainter,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .size(100.dp),
            alignment = Alignment.Center,
            contentScale = ContentScale.Fit
        )
        // small icon overlaid at the bottom end of the logo
        Icon(
            painter = iconPainter,
            contentDescription = null,
            tint = theme.systemTextColor.toColor,
            modifier = Modifier
                .padding(top = 5.dp, end = 5.dp)
                .size(40.dp)
                .align(Alignment.BottomEnd)
        )
    }
}
