/*
 * Loads a profile background image and shows it in the fragment's view. The worker step waits
 * briefly, then takes the bitmap from a local cache file when the cache check passes and downloads
 * and caches it otherwise. In both cases it sends the bitmap through filter, which scales it to
 * the view's width and tints it by theme. onPostExecute puts the result into background_image_view
 * and sizes that view to the bitmap. The fragment and view are held weakly, and when either is
 * gone the task yields or shows nothing.
 */
package com.fennoria.profile_fragment_impl.usecase

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.fennoria.domain.ThemeColor
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.shared_core.util.ImageLoadTaskDelegate
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class ProfileBackgroundImageLoadTask(profileFragment: ProfileFragment, private val mBackgroundImageUrl: String, view: View) : MyAsyncTask<Void?, Void?, Bitmap?>() {
    private val mProfileFragmentRef: WeakReference<ProfileFragment>
    private val mViewRef: WeakReference<View>

    override fun doInBackground(vararg params: Void?): Bitmap? {
        // Every load waits 300 ms on the worker thread before touching the fragment.
        SystemClock.sleep(300)

        // A collected fragment or one with no activity ends the load with null.
        val ctx = (mProfileFragmentRef.get() ?: return null).activity
        if (ctx == null) {
            MyLog.ww("context is null")
            return null
        }

        var bitmap: Bitmap?
        // ローカルキャッシュがあれば取得、なければ保存
        val filepath = TPImageUtil.getLocalImageCacheFilePath(ctx, mBackgroundImageUrl, 0)

        if (ImageLoadTaskDelegate.isLocalImageCacheFileWithInKeepSec(filepath, mBackgroundImageUrl)) {
            // ローカルキャッシュがある場合
            try {
                // A file that decodes to null falls through, is deleted and is replaced by a fresh
                // download.
                bitmap = BitmapFactory.decodeFile(filepath)
                if (bitmap != null) {
                    bitmap = filter(bitmap)
                    return bitmap
                }
                // デコードに失敗した場合
            } catch (e: OutOfMemoryError) {
                // Bitmap取得時にOutOfMemoryErrorが発生することがあるがここでハンドリングしておく
                MyLog.e(e)
                return null
            }

            // デコード失敗(壊れたファイル？)ならキャッシュファイルを削除
            val file = File(filepath)
            file.delete()
        }

        // ローカルキャッシュが無い場合

        // ローカル未キャッシュ→ダウンロードして保存
        try {
            bitmap = TPImageUtil.downloadImage(ctx, mBackgroundImageUrl)
            if (bitmap != null) {
                // ダウンロード成功したらローカルにも保存しておく
                val localFilePath = TPImageUtil.makeLocalImageCacheFilename(mBackgroundImageUrl, 0)
                TPImageUtil.dumpImageToInternalStorageImageCache(localFilePath, bitmap, ctx)
            }

            // A failed download leaves bitmap null, which filter returns as null.
            bitmap = filter(bitmap)
        } catch (e: IOException) {
            MyLog.e(e)
            bitmap = null
        }

        return bitmap
    }

    private fun filter(bitmap: Bitmap?): Bitmap? {
        val view = mViewRef.get()
        if (bitmap == null || view == null) {
            return null
        }
        val newWidth = view.width
        // The height keeps the aspect ratio in integer math: a 1500x500 bitmap in a 600-wide view
        // gives 500*600/1500 = 200.
        val newHeight = bitmap.height * newWidth / bitmap.width

        // A view not yet laid out has width 0, which makes both sizes 0, so no image is produced.
        if (newWidth == 0 || newHeight == 0) {
            MyLog.w("invalid width/height [" + newWidth + ", " + newHeight + "]")
            return null
        }

        var bitmapScaled: Bitmap? = null
        try {
            bitmapScaled = Bitmap.createBitmap(newWidth, newHeight, bitmap.config)
            val canvas = Canvas(bitmapScaled)

            // LightingColorFilter maps each channel to c*mul/255 + add, clamped to 255: a channel
            // of 255 becomes 128 in the dark theme and 255 in the light one, and 0 becomes 0 or
            // 128, so the image is halved in contrast and shifted by theme.
            val mul = 0x808080
            val add = if (ThemeColor.isLightTheme(ThemeColor.getTheme()))
                0x808080
            else
                0x000000
            val colorFilter: ColorFilter = LightingColorFilter(mul, add)

            val paint = Paint()
            paint.colorFilter = colorFilter

            val matrix = Matrix()
            // Using the width ratio on both axes matches how newHeight was computed, so the drawn
            // image fills bitmapScaled.
            val sx = newWidth.toFloat() / bitmap.width
            val sy = sx
            matrix.postScale(sx, sy)

            canvas.drawBitmap(bitmap, matrix, paint)
        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
            return null
        }

        return bitmapScaled
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)

        // If the view was collected, nothing is shown.
        val view = mViewRef.get() ?: return

        if (bitmap != null) {
            val backgroundImageView = view.findViewById<View>(R.id.background_image_view) as ImageView
            backgroundImageView.setImageBitmap(bitmap)
            backgroundImageView.visibility = View.VISIBLE

            // 画像サイズに合わせてANDROIDレイアウトも変更
            val width = backgroundImageView.drawable.intrinsicWidth
            val height = backgroundImageView.drawable.intrinsicHeight
            val layoutParams = backgroundImageView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = 0
            layoutParams.width = width
            layoutParams.height = height
            backgroundImageView.layoutParams = layoutParams
        }
    }

    init {
        // Weak references let the fragment and view be collected while the task runs; every later
        // use checks for null.
        mProfileFragmentRef = WeakReference(profileFragment)
        mViewRef = WeakReference(view)
    }
}
