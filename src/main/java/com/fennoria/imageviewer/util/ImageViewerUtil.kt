/*
 * Shrinks a drawable's bitmap so that neither side exceeds the limit from
 * TPImageUtil.getViewableImageMaxSize, keeping the aspect ratio. It then wraps the result in a
 * BitmapDrawable for the given resources. A bitmap already within the limit is reused as is, and a
 * null drawable or a failed scale yields null.
 */
package com.fennoria.imageviewer.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.graphics.drawable.toBitmap

import com.fennoria.shared_core.util.TPImageUtil

import jp.quasatro.util.MyLogger

import kotlin.math.min

internal object ImageViewerUtil {
    fun getMaxImageForHardwareLayerView(
        drawable: Drawable?,
        res: Resources,
        logger: MyLogger
    ): Drawable? {
        return if (drawable != null) {
            drawable.toBitmap()?.getMaxImageForHardwareLayerView(logger)
                ?.let { maxBitmap: Bitmap ->
                    BitmapDrawable(res, maxBitmap)
                }
        } else {
            null
        }
    }

    private fun Bitmap?.getMaxImageForHardwareLayerView(logger: MyLogger): Bitmap? {
        return this?.let { bitmap ->
            val max = TPImageUtil.getViewableImageMaxSize()

            val bw = bitmap.width
            val bh = bitmap.height
            // Each side is checked separately, and a side exactly equal to the limit needs no
            // scaling.
            if (bw > max || bh > max) {
                // 最大サイズに収まるように縦横比を保って縮小する
                val rate =
                    min(max.toFloat() / bw.toFloat(), max.toFloat() / bh.toFloat())
                // toInt truncates, so a scaled side can come out one pixel under the exact
                // product.
                val nw = (bw.toFloat() * rate).toInt()
                val nh = (bh.toFloat() * rate).toInt()
                logger.d("getMaxImageForHardwareLayerView: resize [$bw,$bh] => [$nw,$nh]")
                // A NullPointerException or OutOfMemoryError while scaling is logged and turned
                // into a null result instead of being thrown.
                try {
                    Bitmap.createScaledBitmap(
                        bitmap, nw, nh,  // filter
                        true
                    )
                } catch (e: NullPointerException) {
                    logger.e(e)
                    null
                } catch (e: OutOfMemoryError) {
                    logger.e(e)
                    null
                }
            } else {
                bitmap
            }
        }
    }
}
