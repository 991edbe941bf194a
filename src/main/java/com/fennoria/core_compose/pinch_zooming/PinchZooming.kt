/*
 * Adds a pinch gesture to a modifier and turns each event's ratio into a running total. A
 * remembered zoom value starts at 1 on press, is multiplied by each per-event ratio, and is passed
 * to the caller. It is reset to 1 again on release. When the gesture is disabled, the modifier is
 * returned unchanged.
 */
package com.fennoria.core_compose.pinch_zooming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

@Composable
fun Modifier.pinchZooming(
    enabled: Boolean,
    onStart: () -> Unit,
    onZooming: (Float) -> Unit,
    onEnd: () -> Unit,
): Modifier {
    return if (!enabled) {
        // This branch makes no remember calls, so switching enabled off discards the remembered
        // zoom.
        this
    } else {
        // ズームイン・アウトの割合
        var zoom by remember { mutableFloatStateOf(1f) }

        // Keying on the three callbacks rebuilds the gesture lambda whenever any of them changes.
        val pinchZoomingGesture: suspend PointerInputScope.() -> Unit = remember(onStart, onZooming, onEnd) {
            {
                detectPinchZoomingGesture(
                    onStart = {
                        zoom = 1F
                        onStart()
                    },
                    onZooming = {
                        zoom *= it
                        onZooming(zoom)
                    },
                    onEnd = {
                        zoom = 1F
                        onEnd()
                    },
                )
            }
        }
        pointerInput(Unit, pinchZoomingGesture)
    }
}
