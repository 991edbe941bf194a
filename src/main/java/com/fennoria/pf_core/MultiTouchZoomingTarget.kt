/*
 * Four constants naming what a multi-touch zoom gesture can act on.
 */
package com.fennoria.pf_core

enum class MultiTouchZoomingTarget {
    Font,
    SingleThumbnailImage,
    MultiThumbnailImage,
    LinkThumbnailImage,
}
