/*
 * Downloads direct-message images through a twitter4j instance and decodes them into bitmaps.
 * downloadDMImage builds on getDMImageAsStream. That method logs and returns null both when no
 * instance is available and when the fetch fails.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import jp.quasatro.util.MyLog
import twitter4j.api.DirectMessagesResources
import java.io.BufferedInputStream
import java.io.InputStream

object DMImageUtil {
    fun getDMImageAsStream(imageUrl: String): InputStream? {
        MyLog.dd("download image with twitter4j")
        val twitter: DirectMessagesResources? = Twitter4JUtil.getTwitterInstance()
        if (twitter == null) {
            MyLog.ww(" cannot get twitter instance")
        } else {
            // Catching Throwable means any failure of the fetch, errors included, ends as a logged
            // null rather than propagating.
            return try {
                twitter.getDMImageAsStream(imageUrl)
            } catch (e: Throwable) {
                MyLog.e(e)
                null
            }
        }
        return null
    }

    /**
     * Null when no stream can be had or the bytes are no image.
     */
    @Suppress("UNUSED_PARAMETER")
    fun downloadDMImage(context: Context, imageUrl: String): Bitmap? {
        val inputStream = getDMImageAsStream(imageUrl) ?: return null
        // use closes the stream after decoding, even if decoding throws. decodeStream yields null
        // when the bytes are not an image.
        val bitmap = inputStream.use { BitmapFactory.decodeStream(BufferedInputStream(it)) }
        if (bitmap == null) {
            MyLog.w(" download twitter image, image load error [$imageUrl]")
        }
        return bitmap
    }
}
