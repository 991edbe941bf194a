package com.fennoria.pf_core.lazy_column

/**
 * Zoom (pinch) state a Compose list screen shows while the user spreads or pinches it: whether a
 * zoom gesture runs and its current scale (1.0 = no change).
 */
interface ZoomState {
    val zooming: Boolean
    val zoomScale: Float

    companion object {
        /**
         * The state after the gesture ends: not zooming, scale kept for the last redraw.
         */
        fun toEnd(state: ZoomState): ZoomState = DefaultZoomState(zooming = false, zoomScale = state.zoomScale)
    }
}

data class DefaultZoomState(
    override val zooming: Boolean = false,
    override val zoomScale: Float = 1f,
) : ZoomState
