package com.fennoria.pf_core.lazy_column

/**
 * Turns the screen's zoom gesture callbacks into ZoomState values for the view model's UI state.
 */
class MultiTouchZoomingDelegate(private val viewModel: LazyColumnViewModel) {

    fun onStartZooming(update: (ZoomState) -> Unit) {
        viewModel.logger.dd("start zooming")
        update(DefaultZoomState(zooming = true, zoomScale = 1f))
    }

    fun onZooming(scale: Float, update: (ZoomState) -> Unit) {
        update(DefaultZoomState(zooming = true, zoomScale = scale))
    }
}
