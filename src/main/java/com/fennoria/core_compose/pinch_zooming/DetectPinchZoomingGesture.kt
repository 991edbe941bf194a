/*
 * Detects two-finger pinch gestures and reports the zoom ratio between successive events. For each
 * gesture it waits for a first pointer, then reads events until no pointer is pressed. Only events
 * with exactly two changes are acted on: a press starts the pinch, each move reports a ratio, and
 * a release ends it. Events with any other pointer count pass through unconsumed.
 */
package com.fennoria.core_compose.pinch_zooming

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 2本指のピンチ操作を検出します。
 * 押下時に [onStart]、移動時にズーム率を渡して [onZooming]、離した時に [onEnd] を呼び出し、
 * 2本指のイベントは消費します。
 * すべてのポインタが上がるまで繰り返します。
 */
suspend fun PointerInputScope.detectPinchZoomingGesture(
    onStart: () -> Unit,
    onZooming: (Float)->Unit,
    onEnd: () -> Unit,
) {
    awaitEachGesture {
        // Passing requireUnconsumed = false lets a pinch begin even when a child has already
        // consumed the first down.
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            if (event.changes.size == 2) {
                when (event.type) {
                    PointerEventType.Press -> {
                        onStart()
                    }

                    PointerEventType.Move -> {
                        // calculateZoom compares the pointers' spread with their spread in the
                        // previous event, so fingers moving from 100px to 120px apart give 1.2.
                        val zoom = event.calculateZoom()
                        onZooming(zoom)
                    }

                    PointerEventType.Release -> {
                        onEnd()
                    }
                }
                // Consuming the changes keeps other detectors from also handling this two-finger
                // event.
                event.changes.forEach {
                    it.consume()
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
