/*
 * Loads an image from a content Uri on a background thread, shrinks it to roughly the requested
 * size and rotates it by its MediaStore orientation. The result is shown in an ImageView. The view
 * and ImageView are held weakly. The bitmap is applied only if the ImageView's tag still equals
 * the Uri string the task was started with, so a view that was reused for another image in the
 * meantime keeps its new content.
 */
package com.fennoria.gallery

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore.Images
import android.view.View
import android.widget.ImageView

import com.fennoria.shared_core.util.MemoryUsageUtil

import java.lang.ref.WeakReference

import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

class GalleryImageLoadTask(
    v: View,
    private val mContentResolver: ContentResolver,
    imageView: ImageView,
    private val mImageUri: Uri,
    private val mImageWidth: Int,
    private val mImageHeight: Int
) : MyAsyncTask<String?, Void?, Bitmap?>() {

    private val mViewRef: WeakReference<View> = WeakReference(v)
    private val mImageRef: WeakReference<ImageView> = WeakReference(imageView)
    private val mTag: String = mImageUri.toString() // refresh判定用

    /**
     * Reads the ORIENTATION column (in degrees) for the Uri. If the query returns no cursor, it
     * returns 0 and the image is not rotated.
     */
    private fun getOrientationBySimpleQuery(uri: Uri, contentResolver: ContentResolver): Int {
        var orientation = 0
        val proj = arrayOf(Images.ImageColumns.ORIENTATION)
        val cursor = contentResolver.query(uri, proj, null, null, Images.ImageColumns.BUCKET_DISPLAY_NAME)
        cursor?.use {
            cursor.moveToFirst()

            orientation = cursor.getInt(0)
        }
        MyLog.dd(" $orientation")
        return orientation
    }

    private fun loadImageWithSample(
        contentResolver: ContentResolver,
        uri: Uri,
        width: Int,
        height: Int
    ): Bitmap? {
        var afd: AssetFileDescriptor? = null
        return try {
            val start = System.currentTimeMillis()

            // Decode relatively small size to get width,height
            val options = BitmapFactory.Options()
            // First pass: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true
            afd = contentResolver.openAssetFileDescriptor(uri, "r")
            if (afd == null) {
                MyLog.ee("asset file descriptor is null, uri[$uri]")
                return null
            }
            BitmapFactory.decodeFileDescriptor(afd.fileDescriptor, null, options)

            // decode with sample size
            options.inSampleSize = Math.max(options.outWidth / width, options.outHeight / height)
            options.inJustDecodeBounds = false
            var bitmap = BitmapFactory.decodeFileDescriptor(afd.fileDescriptor, null, options)
            if (bitmap == null) {
                MyLog.ee("bitmap is null, uri[$uri]")
                return null
            }

            // exif向きによる回転
            val orientation = getOrientationBySimpleQuery(uri, mContentResolver)
            if (orientation != 0) {
                MyLog.d(" rotate ($orientation)")
                // create matrix
                val matrix = Matrix()
                matrix.postRotate(orientation.toFloat())

                // rotated bitmap
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                bitmap = rotatedBitmap
            }
            MyLog.ddWithElapsedTime("image loaded [$mImageUri], [{elapsed}ms]", start)
            bitmap
        } catch (e: Throwable) {
            MyLog.e(e)
            null
        } finally {
            afd?.close()
        }
    }

    override fun doInBackground(vararg params: String?): Bitmap? {
        // If the ImageView has already been collected, the task skips the decode.
        val imageView = mImageRef.get()
        if (imageView != null) {
            MyLog.dd("start: uri[$mImageUri], size[${mImageWidth}x$mImageHeight]")
            MemoryUsageUtil.dumpMemoryUsageLog(MyLogger("GalleryImageLoadTask.doInBackground :"))
            return loadImageWithSample(mContentResolver, mImageUri, mImageWidth, mImageHeight)
        }

        // 中断
        return null
    }

    override fun onPostExecute(x: Bitmap?) {
        // If either view has been collected, the result is dropped without touching the UI.
        val imageView = mImageRef.get() ?: return
        mViewRef.get() ?: return

        val tag = imageView.tag as String?
        if (mTag == tag) {
            val visibility: Int
            if (x != null) {
                imageView.setImageBitmap(x)
                visibility = View.VISIBLE
            } else {
                MyLog.ww(" invalid result [$mImageUri]")
                // A failed load hides the ImageView instead of leaving a stale or empty image.
                visibility = View.GONE
            }

            imageView.visibility = visibility
        } else {
            MyLog.ww(" tag mismatch [$mImageUri]")
        }
    }
}
