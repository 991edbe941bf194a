/*
 * Loads images from content URIs, files or rewindable streams at reduced size, and rotates them by
 * their stored orientation. Each loader decodes twice: first with inJustDecodeBounds to get the
 * size, then with an inSampleSize from calcSampleSize. That sampling only halves while both sides
 * stay at or above the target. shrinkToFit then scales the still-too-large result down into the
 * exact box, keeping the aspect ratio. loadAndResizeImage rotates before that final fit, so the
 * box applies to the image as it will be shown.
 */
package jp.quasatro.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream

/**
 * 画像の読み込み・縮小・回転。
 *
 * 大きな画像は、まずサイズだけを読み取り、2のべき乗の間引き(inSampleSize)で目的の大きさに近づけてから読み込む。
 */
object ImageUtil {

    /**
     * 読み込んだ画像。読み込めなかった場合 image は null。options は元画像のサイズ (outWidth, outHeight)。
     */
    class LoadImageResult(@JvmField val image: Bitmap?, @JvmField val options: BitmapFactory.Options? = null)

    /**
     * 同じ内容を2回読むための、先頭に戻せる入力ストリーム。
     */
    interface InputStreamWrap {
        /**
         * loadImageStreamWithSample calls stream() for both decodes and relies on mark and reset
         * to rewind between them.
         */
        fun stream(): InputStream
        fun mark()
        fun reset()
    }

    /**
     * 幅・高さがどちらも max 以下になる最大の間引き率(2のべき乗)。max が 0 以下なら 1。
     * 例: 4000x3000 を 1000x1000 以下にする場合は 4(1000x750 になる)。
     */
    private fun calcSampleSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int): Int {
        // Non-positive limits mean no limit, so the image is decoded at full size.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return 1
        }
        var sampleSize = 1
        // Halving continues only while both halved sides stay at or above their limits, so the
        // decoded image is never smaller than the box. Example: 4000x3000 into 800x600 goes to 2
        // (2000x1500 passes), then to 4 (1000x750 passes), and stops before 8 because 500 < 800.
        // The result is 4.
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * 縦横比を保って maxWidth x maxHeight に収まるように縮小する。収まっている場合はそのまま返す。
     */
    private fun shrinkToFit(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        if (maxWidth <= 0 || maxHeight <= 0) {
            return bitmap
        }
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) {
            return bitmap
        }
        // Using the smaller ratio makes both sides fit. Example: 1000x750 into 800x600 gives
        // min(0.8, 0.8) = 0.8 and 800x600. 1000x500 gives min(0.8, 1.2) = 0.8 and 800x400.
        val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        // toInt truncates. maxOf keeps a very thin image from reaching a side of 0, which Bitmap
        // creation rejects.
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * 画像の幅と高さ(outWidth, outHeight)だけを読み取る。読めない場合は null。
     */
    @JvmStatic
    fun getImageInfo(uri: Uri, context: Context): BitmapFactory.Options? {
        return try {
            val options = BitmapFactory.Options()
            // Only the size fields are filled: decodeStream returns null here and allocates no
            // pixels.
            options.inJustDecodeBounds = true
            // A null stream from the resolver gives null. Any Exception while opening or reading
            // is logged and also gives null.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            // An undecodable stream leaves the size fields non-positive, so it is treated as
            // unreadable.
            if (options.outWidth <= 0 || options.outHeight <= 0) null else options
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }

    /**
     * uri の画像を maxWidth x maxHeight に収まるように読み込む(0 を指定した場合は縮小しない)。
     * imagePath を指定した場合は、その EXIF などの回転情報に従って回転する。読み込めない場合は null。
     */
    @JvmStatic
    @JvmOverloads
    fun loadAndResizeImage(
        uri: Uri,
        maxWidth: Int,
        maxHeight: Int,
        context: Context,
        imagePath: String?,
        logger: MyLogger? = null
    ): Bitmap? {
        val info = getImageInfo(uri, context) ?: run {
            logger?.ww("cannot read image info [$uri]")
            return null
        }
        val options = BitmapFactory.Options()
        // The sample size is chosen from the unrotated size. After a 90-degree turn, width and
        // height swap, and shrinkToFit fits the rotated result.
        options.inSampleSize = calcSampleSize(info.outWidth, info.outHeight, maxWidth, maxHeight)
        val sampled = try {
            // The URI is opened a second time because the bounds pass in getImageInfo consumed and
            // closed the first stream.
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: Exception) {
            MyLog.e(e)
            null
        } ?: run {
            logger?.ww("decode error [$uri]")
            return null
        }
        logger?.dd { "loaded (${info.outWidth}x${info.outHeight}) sample[${options.inSampleSize}] => (${sampled.width}x${sampled.height})" }

        val rotated = if (imagePath != null) {
            // getRotatedBitmapByOrientation returns null only for a null bitmap, so this fallback
            // keeps the sampled image.
            getRotatedBitmapByOrientation(sampled, context, uri, imagePath) ?: sampled
        } else {
            sampled
        }
        return shrinkToFit(rotated, maxWidth, maxHeight)
    }

    @JvmStatic
    fun loadBitmapFromUri(uri: Uri, maxWidth: Int, maxHeight: Int, context: Context, imagePath: String?): Bitmap? {
        // Same as loadAndResizeImage with no logger.
        return loadAndResizeImage(uri, maxWidth, maxHeight, context, imagePath)
    }

    /**
     * ファイルの画像を maxWidth x maxHeight に収まるように読み込む。読み込めない場合は null。
     */
    @JvmStatic
    fun loadResizedImage(fullPath: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        // The result may hold a null image when the second decode fails; that also gives null
        // here.
        val bitmap = loadImageFileWithSample(File(fullPath), maxWidth, maxHeight)?.image ?: return null
        return shrinkToFit(bitmap, maxWidth, maxHeight)
    }

    @JvmStatic
    fun loadBitmapFromPath(fullPath: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        return loadResizedImage(fullPath, maxWidth, maxHeight)
    }

    /**
     * ファイルの画像を、width x height 以上を保つ範囲で間引いて読み込む。ファイルがなければ null。
     */
    @JvmStatic
    fun loadImageFileWithSample(file: File, width: Int, height: Int): LoadImageResult? {
        if (!file.exists()) {
            return null
        }
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // This call only fills the size fields. An unreadable file leaves them non-positive and
        // yields null.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = calcSampleSize(bounds.outWidth, bounds.outHeight, width, height)
        // image can be null if this decode fails. bounds still carries the original size.
        return LoadImageResult(BitmapFactory.decodeFile(file.absolutePath, options), bounds)
    }

    /**
     * ストリームの画像を、width x height 以上を保つ範囲で間引いて読み込む。サイズを読んだあと先頭に戻して本体を読む。
     * 画像でなければ null。
     */
    @JvmStatic
    fun loadImageStreamWithSample(wrap: InputStreamWrap, width: Int, height: Int): LoadImageResult? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // mark must come before the size read and reset after it, so the full decode starts from
        // the first byte again. reset runs before the size check, so the stream is rewound even
        // for non-images.
        wrap.mark()
        BitmapFactory.decodeStream(wrap.stream(), null, bounds)
        wrap.reset()
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = calcSampleSize(bounds.outWidth, bounds.outHeight, width, height)
        return LoadImageResult(BitmapFactory.decodeStream(wrap.stream(), null, options), bounds)
    }

    @JvmStatic
    fun decodeStreamWithBufferedInputStream(input: InputStream, options: BitmapFactory.Options?): Bitmap? {
        // use closes the buffered wrapper, which also closes input.
        return BufferedInputStream(input).use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }

    /**
     * width x height に拡大縮小する(縦横比は保たない)。メモリ不足の場合は null。
     */
    @JvmStatic
    fun resizeImage(bitmap: Bitmap, width: Int, height: Int): Bitmap? {
        return try {
            // Only OutOfMemoryError is caught. A non-positive size still throws.
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } catch (e: OutOfMemoryError) {
            MyLog.e(e)
            null
        }
    }

    /**
     * 画像の回転情報(path の EXIF、なければ MediaStore)に従って回転した画像を返す。回転しない場合は元の画像を返す。
     */
    @JvmStatic
    fun getRotatedBitmapByOrientation(bitmap: Bitmap?, context: Context?, uri: Uri, path: String?): Bitmap? {
        bitmap ?: return null
        val degree = ImageOrientationUtil.getOrientation(uri, context, path)
        // Degree 0 returns the same object. Any other degree creates a new, filtered bitmap and
        // leaves the input bitmap as it is.
        if (degree == 0) {
            return bitmap
        }
        val matrix = Matrix()
        // Example: postRotate(90) on a 400x300 bitmap yields a 300x400 bitmap.
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
