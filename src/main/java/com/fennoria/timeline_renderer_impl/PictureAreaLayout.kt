package com.fennoria.timeline_renderer_impl

/**
 * Size of one image view of a row's picture area, in pixels.
 */
data class ImageViewSpec(val width: Int, val height: Int)

/**
 * Sizes of the five image views of a picture area; a slot left null is not shown.
 */
class PictureAreaLayout {
    val imageViewSpecs = arrayOfNulls<ImageViewSpec>(5)
}
