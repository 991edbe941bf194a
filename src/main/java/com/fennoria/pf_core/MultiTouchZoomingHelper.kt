package com.fennoria.pf_core

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.FontSize
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.saveIntValue
import jp.quasatro.util.saveIntValueAsString

/**
 * The size settings a pinch zoom on a timeline changes: the font size, or one of the thumbnail
 * sizes, whichever zoomingTarget names (fixed for the whole gesture).
 */
class MultiTouchZoomingHelper(private val logger: MyLogger) {

    var zoomingTarget: MultiTouchZoomingTarget = MultiTouchZoomingTarget.Font

    /**
     * The size one step (incOrDec) away from size. Font sizes move through FontSize.fontSizeList,
     * the thumbnails by a fixed step within their range.
     */
    fun calcFontSize(size: Int, incOrDec: Int): Int {
        if (incOrDec == 0) return size

        return when (zoomingTarget) {
            MultiTouchZoomingTarget.Font -> {
                val fontSizeList = FontSize.fontSizeList
                // 現在のサイズと一致するものを見つける
                var currentIndex = fontSizeList.indexOf(size)
                if (currentIndex == -1) {
                    currentIndex = 10 // 見つからない場合の既定値
                }
                val newIndex = (currentIndex - incOrDec).coerceIn(0, fontSizeList.size - 1)
                fontSizeList[newIndex]
            }
            MultiTouchZoomingTarget.SingleThumbnailImage -> (size + incOrDec * 5).coerceIn(40, 100)
            MultiTouchZoomingTarget.MultiThumbnailImage -> (size + incOrDec * 2).coerceIn(10, 50)
            MultiTouchZoomingTarget.LinkThumbnailImage -> (size + incOrDec * 5).coerceIn(40, 100)
        }
    }

    /**
     * Sets the target's size to newSize. Returns the percentage to show for it (the multi
     * thumbnail's is shown doubled), or null when the size did not change.
     */
    fun updateSize(newSize: Int): Int? {
        val config = configOf(zoomingTarget)
        if (config.value == newSize) {
            return null
        }
        config.value = newSize
        logger.dd { "[$zoomingTarget] size[$newSize]" }

        return when (zoomingTarget) {
            MultiTouchZoomingTarget.Font -> {
                FontSize.load(newSize)
                newSize
            }
            MultiTouchZoomingTarget.MultiThumbnailImage -> newSize * 2
            else -> newSize
        }
    }

    /**
     * Writes the target's size to the preferences.
     */
    fun save() {
        val editor = PrefUtil.getSharedPreferences().edit()
        when (zoomingTarget) {
            // load() reads the font size as an int and the thumbnail sizes as strings
            MultiTouchZoomingTarget.Font -> TPConfig.fontSizeList.saveIntValue(editor)
            else -> configOf(zoomingTarget).saveIntValueAsString(editor)
        }
        editor.apply()
    }

    private fun configOf(target: MultiTouchZoomingTarget) = when (target) {
        MultiTouchZoomingTarget.Font -> TPConfig.fontSizeList
        MultiTouchZoomingTarget.SingleThumbnailImage -> TPConfig.singlePhotoSizePercent
        MultiTouchZoomingTarget.MultiThumbnailImage -> TPConfig.multiPhotoSizePercent
        MultiTouchZoomingTarget.LinkThumbnailImage -> TPConfig.linkThumbnailSizePercent
    }
}
