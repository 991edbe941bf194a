/*
 * Draws a semi-transparent rounded label with the zoom scale, centred over the whole list area.
 */
package com.fennoria.pf_core.lazy_column

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the current zoom scale over the list while a zoom gesture runs.
 */
@Composable
fun ZoomingIndicator(scale: Float) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // String.format uses the default locale, so a scale of 1.5 shows as "x1.50", or as "x1,50"
        // where the locale uses a decimal comma.
        Text(
            text = "x" + String.format("%.2f", scale),
            color = Color.White,
            fontSize = 24.sp,
            modifier = Modifier
                .background(Color(0x99000000), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
