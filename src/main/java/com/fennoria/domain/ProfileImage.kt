/*
 * Keeps one process-wide thumbnail quality in _thumbnailQuality, which setThumbnailQuality(dpi)
 * recomputes from a ladder of integer thresholds.
 */
package com.fennoria.domain

object ProfileImage {
    enum class ThumbnailQuality {
        NORMAL, BIGGER, ORIGINAL
    }

    var _thumbnailQuality: ThumbnailQuality = ThumbnailQuality.NORMAL

    fun setThumbnailQuality(dpi: Int) {
        setThumbnailQuality(ThumbnailQuality.NORMAL)
        // Branches are tested top down and the first match wins, so quality does not rise steadily
        // with the input: 3500 gives ORIGINAL, 2500 BIGGER, 1500 NORMAL, 480 BIGGER and 40 NORMAL.
        when {
            dpi >= 3000 -> {
                setThumbnailQuality(ThumbnailQuality.ORIGINAL)
            }
            dpi >= 2000 -> {
                setThumbnailQuality(ThumbnailQuality.BIGGER)
            }
            dpi >= 1000 -> {
                setThumbnailQuality(ThumbnailQuality.NORMAL)
            }
            dpi >= 48 -> {
                setThumbnailQuality(ThumbnailQuality.BIGGER)
            }
            else -> {
                setThumbnailQuality(ThumbnailQuality.NORMAL)
            }
        }
    }

    private fun setThumbnailQuality(thumbnailQuality: ThumbnailQuality) {
        _thumbnailQuality = thumbnailQuality
    }
}
