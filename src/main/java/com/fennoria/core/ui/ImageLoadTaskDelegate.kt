/*
 * Produces a bitmap for one image URL by trying, in order, the in-memory ImageCache, a
 * fresh-enough on-disk cache file, and finally a load by URL scheme (content provider, Twitter
 * host, local file, or network with a disk cache). exec drives that sequence. mImageUrl is
 * resolved once through mediaUrlDispatcher into mRawImageUrl, which the disk-cache and download
 * steps then share. The original width and height are stored in shared fields the first time a
 * bitmap is seen, so execOnImageLoadListener must run after exec to report them. mCanceled tells
 * exec to skip the download when resolution failed, and the two third-provider flags keep the
 * memory cache from being read or written.
 */
package com.fennoria.core.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.fennoria.common.AppInjector
import com.fennoria.common.ImageCache
import com.fennoria.core.util.DMImageUtil
import com.fennoria.core.util.PerfLogManager
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.domain.Stats
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.net.URL

import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtilException

/**
 * 画像ロードタスクの処理委譲部分
 */
class ImageLoadTaskDelegate internal constructor(
    context: Context,
    val mShrunkImageSize: Int,
    val mImageUrl: String?
) {
    /**
     * Filled by AppInjector in init and used by getRawImageUrl, so it is set before exec can reach
     * it.
     */
    @javax.inject.Inject
    lateinit var mediaUrlDispatcher: MediaUrlDispatcherInterface

    private var mOnImageLoadListener: OnImageLoadListener? = null
    /**
     * When this or the next flag is true, ImageCache is neither read (getImageCache) nor written
     * (doLoadImage, doDownloadImage).
     */
    var mDownloadOriginalImageFromTwitter3rdProviders = false // 設定値: ツイッター等3rdリサイズの場合にオリジナル画像をDLするかどうか
    /**
     * Also makes getRawImageUrl choose the full-size media URL when a disk cache file for it
     * already exists, otherwise the small one.
     */
    var mPreferOriginalLocalCacheImageForTwitter3rdProviders = false

    /**
     * Set to true only in getRawImageUrl when the full-size cache file exists; never reset here.
     */
    var mOriginalLocalCacheImageLoaded = false

    /**
     * Set when context is null or the raw URL cannot be resolved; exec reads it after the
     * disk-cache step to skip the network.
     */
    private var mCanceled = false

    /**
     * Start time passed to exec, used only for the elapsed-time log lines.
     */
    private var mStartTime: Long = 0

    /**
     * -1 means unknown; saveOriginalImageSizeIfNotSet fills both fields from the first bitmap,
     * while sampled cache loads overwrite them with the decoder's pre-sampling outWidth/outHeight.
     */
    private var mOriginalWidth: Int = -1
    private var mOriginalHeight: Int = -1

    /**
     * Null until resolveRawImageUrl succeeds; the FileNotFoundException retry may replace it with
     * a "_bigger" URL.
     */
    private var mRawImageUrl: String? = null

    init {
        AppInjector.inject(this, context)
    }

    fun setOnImageLoadListener(onImageLoadListener: OnImageLoadListener) {
        mOnImageLoadListener = onImageLoadListener
    }

    /**
     * savedCacheFile is true when the bitmap came from an on-disk cache file, telling
     * doDownloadImage not to dump it to disk again.
     */
    private inner class DownloadResult {
        internal var image: Bitmap? = null
        internal var savedCacheFile: Boolean = false
    }

    /**
     * Resolves the raw URL if needed, loads it, records the original size, shrinks it, stores it
     * in the memory and disk caches as allowed, and returns it; every failure is logged and yields
     * null.
     */
    private fun doDownloadImage(context: Context?): Bitmap? {
        if (mRawImageUrl == null) {
            if (!resolveRawImageUrl(context)) {
                mCanceled = true
                return null
            }
        }

        MyLog.dd(" image load task; download start : $mRawImageUrl")

        mOnImageLoadListener?.onBeforeDownload()

        try {
            // The labeled return@useNetworkConnectionNoSuspend null leaves the block with null
            // when a load produces no bitmap.
            return Stats.useNetworkConnectionNoSuspend {
                val result = try {
                    doDownloadImageFromRawImageUrl(context) ?: return@useNetworkConnectionNoSuspend null
                } catch (e: FileNotFoundException) {
                    // Only a profile image without a "_bigger" or "_mini" suffix gets one retry,
                    // e.g. ".../abc.jpg" becomes ".../abc_bigger.jpg"; a second failure or any
                    // other URL propagates to the outer catches.
                    if (mRawImageUrl!!.contains("://pbs.twimg.com/profile_images/")
                        && mRawImageUrl!!.contains("_bigger.") == false
                        && mRawImageUrl!!.contains("_mini.") == false
                    ) {
                        val retryUrl = twitterImageUrlToResizedURL(mRawImageUrl, "_bigger")
                        MyLog.ii("Twitterオリジナル解像度アイコンの取得に失敗したので _bigger に差し替える [" + mRawImageUrl + "] -> [" + retryUrl + "]")
                        mRawImageUrl = retryUrl
                        doDownloadImageFromRawImageUrl(context) ?: return@useNetworkConnectionNoSuspend null
                    } else {
                        throw e
                    }
                }

                // Runs before the resize so the recorded size is the downloaded one, not the
                // shrunk one.
                saveOriginalImageSizeIfNotSet(result.image)
                // 縮小サイズが指定されていればリサイズする
                if (mShrunkImageSize > 0) {
                    // Fits the bitmap within an mShrunkImageSize square; with 0 the bitmap is kept
                    // as loaded.
                    result.image = TPImageUtil.resizeImage_SizePrior(result.image, mShrunkImageSize, mShrunkImageSize)
                }

                // The memory cache key is mImageUrl, not the resolved raw URL, so later
                // getImageCache lookups with the same request hit it.
                if (mDownloadOriginalImageFromTwitter3rdProviders || mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
                    MyLog.d("do not set image cache (original image)[$mImageUrl]")
                } else if (!mRawImageUrl!!.startsWith("file://")) {
                    MyLog.dd("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "]" + ", [" + mImageUrl + "]")
                    ImageCache.setImage(mImageUrl, result.image)
                } else {
                    MyLog.d("do not set image cache (local file)[$mImageUrl]")
                }

                MyLog.ddWithElapsedTime(" image load task; download done [{elapsed}ms]", mStartTime)

                // ローカルファイルID(md5)に対応する画像ファイルがなければ保存
                if (!result.savedCacheFile) {
                    // Local file and content URLs are never copied to the disk cache; the file
                    // name is keyed on the raw URL and mShrunkImageSize.
                    if (!mRawImageUrl!!.startsWith("file://") && !mRawImageUrl!!.startsWith("content://")) {
                        MyLog.dd(" save to local cache file")
                        val cachefilename = TPImageUtil.makeLocalImageCacheFilename(mRawImageUrl, mShrunkImageSize)
                        TPImageUtil.dumpImageToInternalStorageImageCache(cachefilename, result.image, context)
                        MyLog.ddWithElapsedTime(" save to local cache file done [{elapsed}ms]", mStartTime)
                    }
                }

                // localからロードした画像でもoriginal size one未設定の場合があるので設定
                saveOriginalImageSizeIfNotSet(result.image)

                MyLog.ddWithElapsedTime(" saved original size [{elapsed}ms]", mStartTime)

                result.image
            }
        } catch (e: MalformedURLException) {
            MyLog.e(" doDownloadImage, error, MalformedURLException[$mRawImageUrl]", e)
            return null
        } catch (e: TkUtilException) {
            MyLog.e(" doDownloadImage, error, TkUtilException[$mRawImageUrl]", e)
            return null
        } catch (e: InterruptedIOException) {
            //Timeout以外でもこの例外は発生する→ InterruptedIOException, thread interruption
            MyLog.w(" doDownloadImage, error, InterruptedIOException[$mRawImageUrl]")
            return null
        } catch (e: IOException) {
            MyLog.e(" doDownloadImage, error, IOException[$mRawImageUrl]", e)
            return null
        } catch (e: Throwable) {
            MyLog.e(" doDownloadImage, error, Throwable[$mRawImageUrl]", e)
            return null
        }
    }

    @Throws(
        MalformedURLException::class,
        InterruptedIOException::class,
        IOException::class,
        TkUtilException::class
    )
    private fun doDownloadImageFromRawImageUrl(context: Context?): DownloadResult? {
        val downloadResult = DownloadResult()
        val url = mRawImageUrl!!
        when {
            url.startsWith("content://") -> {
                downloadResult.image = loadFromContentProvider(context, url)
                return if (downloadResult.image == null) {
                    null
                } else downloadResult
            }
            // With a null context a Twitter-host URL skips this branch and falls through to the
            // following ones.
            TwitterUrlUtil.isTwitterHostUrl(URL(url)) && context != null -> {
                downloadResult.image = DMImageUtil.downloadDMImage(context, url!!)
                return if (downloadResult.image == null) {
                    null
                } else downloadResult
            }
            url.startsWith("file://") -> {
                val filepath = URL(url).path
                downloadResult.image = loadLocalFile(context, filepath)
                return if (downloadResult.image == null) {
                    MyLog.w(" downloadImage, local file load failed[$mRawImageUrl]")
                    null
                } else downloadResult
            }
            else -> {
                // キャッシュファイルを探す（高解像度画像：mShrunkImageSize=0）
                val cacheFile = TPImageUtil.getLocalImageCacheFile(context, mRawImageUrl, mShrunkImageSize)
                // With a cache file the image is fetched into it and decoded with sampling;
                // without one it is downloaded directly and later saved by doDownloadImage.
                if (cacheFile != null) {
                    // キャッシュファイルを使ってダウンロードする（サンプリングして縮小）
                    val maxSize = if (mShrunkImageSize > 0) {
                        // Sampling bound, e.g. mShrunkImageSize 96 gives 96x96; 0 uses
                        // getViewableImageMaxSize() for both sides.
                        mShrunkImageSize
                    } else {
                        TPImageUtil.getViewableImageMaxSize()
                    }
                    val loadImageResult =
                        TPImageUtil.downloadImageWithSample(context, mRawImageUrl, cacheFile, maxSize, maxSize)
                    if (loadImageResult != null) {
                        downloadResult.image = loadImageResult.image
                        val options = loadImageResult.options
                        // Records the size before sampling, so saveOriginalImageSizeIfNotSet later
                        // leaves it alone.
                        mOriginalWidth = options.outWidth
                        mOriginalHeight = options.outHeight // リサイズ前の高解像度画像のサイズを取得
                    }
                    if (loadImageResult != null) {
                        // Set only when the sampled load returned a result, so a failed load is
                        // not treated as cached.
                        downloadResult.savedCacheFile = true
                    }
                } else {
                    // キャッシュファイルが得られない場合は直接ダウンロードする
                    downloadResult.image = TPImageUtil.downloadImage(context, mRawImageUrl)
                }

                return if (downloadResult.image == null) {
                    MyLog.w(" downloadImage, failed[$mRawImageUrl]")
                    null
                } else downloadResult
            }
        }
    }

    /**
     * Inserts the suffix before the last dot, e.g. ("a/b.png", "_bigger") gives "a/b_bigger.png";
     * null in gives null out.
     */
    private fun twitterImageUrlToResizedURL(url: String?, suffix: String): String? {
        if (url != null) {
            // 拡張子の直前にサフィックスを挿入する
            val dotIndex = url.lastIndexOf(".")
            return url.substring(0, dotIndex) + suffix + url.substring(dotIndex)
        }
        return null
    }

    /**
     * onBeforeDownload fires only on the download path, just before loading starts; onAfterLoaded
     * receives whether a bitmap exists and the recorded original size (-1 if never set).
     */
    interface OnImageLoadListener {
        fun onBeforeDownload()
        fun onAfterLoaded(downloaded: Boolean, originalWidth: Int, originalHeight: Int)
    }

    /**
     * Decodes the given cache file with sampling, takes the original size from the decoder
     * options, and fills the memory cache unless a third-provider flag is set; returns null for a
     * null path or a failed decode.
     */
    private fun doLoadImage(currentMD5Filelocalfile: String?): Bitmap? {
        MyLog.d(" image load task; load start : $currentMD5Filelocalfile")

        var image: Bitmap? = null

        if (currentMD5Filelocalfile != null) {

            val result = loadLocalImageCacheFile(currentMD5Filelocalfile)
            if (result != null) {
                image = result.image
                val options = result.options
                mOriginalWidth = options.outWidth
                mOriginalHeight = options.outHeight
                if (!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
                    MyLog.dd("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "]" + ", [" + mImageUrl + "]")
                    ImageCache.setImage(mImageUrl, image)
                }

                MyLog.dWithElapsedTime(" image load task; load done [{elapsed}ms]", mStartTime)
            }
        }

        return image
    }

    /**
     * True when the raw URL was already known or getRawImageUrl produced one; false means
     * unresolvable or canceled.
     */
    private fun resolveRawImageUrl(context: Context?): Boolean {
        if (null == mRawImageUrl) {
            mRawImageUrl = getRawImageUrl(context)
            return null != mRawImageUrl
        }
        return true
    }

    /**
     * Non-media URLs are used as they are; media URLs are translated by mediaUrlDispatcher, whose
     * second argument asks for the original-size URL.
     */
    private fun getRawImageUrl(context: Context?): String? {

        if (!mediaUrlDispatcher.isMediaUrl(mImageUrl)) {
            // 3rdサービスの画像系URLでないので、URLのままダウンロードする
            return mImageUrl
        }


        val rawImageUrl: String?
        if (mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
            // 設定で有効にされている場合、ローカルキャッシュを優先する
            var actualUrl = mediaUrlDispatcher.getActualMediaUrl(mImageUrl, true)
            // Falls back to the request URL when no original-size URL is available, so the cache
            // lookup still has a key.
            if (actualUrl == null) {
                actualUrl = mImageUrl
            }
            // No cache path means no raw URL at all, which makes the caller set mCanceled.
            val filePath = TPImageUtil.getLocalImageCacheFilePath(context, actualUrl, mShrunkImageSize) ?: return null
            val file = File(filePath)
            if (file.exists()) {
                MyLog.d("use original cache[$actualUrl]")
                mOriginalLocalCacheImageLoaded = true
            } else {
                MyLog.d("no original cache: use small size[$actualUrl]")
                // May be null; that case is caught by the null check below.
                actualUrl = mediaUrlDispatcher.getActualMediaUrl(mImageUrl, false)
            }
            rawImageUrl = actualUrl
        } else {
            rawImageUrl = mediaUrlDispatcher.getActualMediaUrl(
                mImageUrl,
                mDownloadOriginalImageFromTwitter3rdProviders
            )
        }
        if (null == rawImageUrl) {
            MyLog.e("サードパーティ画像URL取得失敗 [$mImageUrl]")
            return null
        }
        // Cancellation is checked after the URL conversion; returning null makes the caller mark
        // the task canceled.
        if (isImageLoadCanceled) {
            MyLog.d("ImageLoadTaskForListView: load canceled(画像URL変換後)")
            return null
        }
        return rawImageUrl
    }

    /**
     * False when no checker is set.
     */
    val isImageLoadCanceled: Boolean
        get() {
            if (null != mImageLoadCancelChecker) {
                if (mImageLoadCancelChecker!!.isCanceled()) {
                    return true
                }
            }
            return false
        }

    interface ImageLoadCancelChecker {
        fun isCanceled(): Boolean
    }

    /**
     * Set by the caller; consulted only inside getRawImageUrl.
     */
    var mImageLoadCancelChecker: ImageLoadCancelChecker? = null

    /**
     * Returns the memory-cached bitmap for mImageUrl, or null when missing or when a
     * third-provider flag disables the cache.
     */
    private fun getImageCache(): Bitmap? {
        // キャッシュにあればそれを呼び元に返す
        if (!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
            val image = ImageCache.getImage(mImageUrl)
            if (image != null) {
                MyLog.d("ImageLoadTaskForListView: 遅延後のキャッシュヒット[$mImageUrl]")
                // localからロードした画像でもoriginal size one未設定の場合があるので設定
                saveOriginalImageSizeIfNotSet(image)
                return image
            }
        }
        return null
    }

    /**
     * Resolves the raw URL, then for non-file URLs returns the disk-cached bitmap if the file is
     * within its keep period; a file that is fresh but cannot be decoded is deleted so a later run
     * downloads again.
     */
    private fun loadFromLocalImage(context: Context?): Bitmap? {
        if (mRawImageUrl == null) {
            if (!resolveRawImageUrl(context)) {
                mCanceled = true
                return null
            }
        }

        // ローカルファイルから読み込む
        if (mRawImageUrl!!.startsWith("file://")) {
            MyLog.d("ローカルファイルそのものなので探索しない(投稿画像プレビュー)")
        } else {
            val currentMD5Filelocalfile = TPImageUtil.getLocalImageCacheFilePath(context, mRawImageUrl, mShrunkImageSize)
            val keep = isLocalImageCacheFileWithInKeepSec(currentMD5Filelocalfile, mRawImageUrl!!)
            if (keep) {
                val bitmap = doLoadImage(currentMD5Filelocalfile)
                if (bitmap != null) {
                    saveOriginalImageSizeIfNotSet(bitmap)
                    return bitmap
                } else {
                    // ノイズファイルなので消す
                    if (currentMD5Filelocalfile != null) {
                        val file = File(currentMD5Filelocalfile)
                        file.delete()
                    }
                }
            }
        }
        return null
    }

    /**
     * Only the first bitmap counts; the image must be non-null while the width is still -1.
     */
    private fun saveOriginalImageSizeIfNotSet(image: Bitmap?) {
        // localからロードした画像でもoriginal size oneが未設定の場合があるので設定
        if (mOriginalWidth == -1) {
            mOriginalWidth = image!!.width
            mOriginalHeight = image.height
        }
    }

    /**
     * Opens the content URI, decodes it and corrects its rotation; a null context is turned into a
     * NullPointerException caught below, so it yields null, and the stream is closed in finally.
     */
    private fun loadFromContentProvider(context: Context?, url: String?): Bitmap? {
        var inputStream: InputStream? = null
        try {
            val options = BitmapFactory.Options()
            inputStream = if (context == null) throw NullPointerException() else context.contentResolver.openInputStream(Uri.parse(url))
            if (inputStream == null) {
                // ファイルなし
                MyLog.e("decode error: cannot open input stream[$url]")
                return null
            }
            val bitmap = BitmapFactory.decodeStream(BufferedInputStream(inputStream), null, options)
            if (bitmap == null) {
                MyLog.e("decode error")
                return null
            }

            // 向きを補正する
            return ImageUtil.getRotatedBitmapByOrientation(bitmap, context, Uri.parse(url), null)
        } catch (e: FileNotFoundException) {
            MyLog.e(e)
        } catch (e: NullPointerException) {
            MyLog.e(e)
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                MyLog.e(e)
                return null
            }
        }
        return null
    }

    /**
     * Decodes the whole file without sampling, then corrects rotation from the file path.
     */
    private fun loadLocalFile(context: Context?, path: String): Bitmap {
        val bitmap = BitmapFactory.decodeFile(path)
        return ImageUtil.getRotatedBitmapByOrientation(bitmap, context, Uri.parse(path), path)
    }

    /**
     * Order: memory cache, then disk cache, then download; a null context sets mCanceled and
     * returns null, a null mImageUrl returns null.
     */
    fun exec(context: Context?, perfLogRecord: PerfLogManager.LogItem?, startTime: Long): Bitmap? {
        mStartTime = startTime
        if (context == null) {
            mCanceled = true
            return null
        }

        if (mImageUrl == null) {
            return null
        }

        // キャッシュにあればそれを呼び元に返す
        val cacheImage = getImageCache()
        if (cacheImage != null) {
            return cacheImage
        }

        // local fileから読み込む (fast)
        PerfLogManager.LogItem.addEvent(perfLogRecord, "F")
        val localImage = loadFromLocalImage(context)
        if (localImage != null) {
            return localImage
        }

        // True here means URL resolution failed or was canceled, so there is nothing to download.
        if (mCanceled) {
            // エラーorキャンセル
            return null
        }

        // ローカルファイルになければネットワークからダウンロード
        PerfLogManager.LogItem.addEvent(perfLogRecord, "N")
        val downloadImage = doDownloadImage(context)
        if (downloadImage != null) {
            return downloadImage
        }
        // A failed download returns null with mCanceled cleared, unlike the null-context and
        // canceled exits above.
        mCanceled = false
        return null
    }

    /**
     * Call after exec so the reported size reflects this load.
     */
    fun execOnImageLoadListener(resultImage: Bitmap?) {
        mOnImageLoadListener?.onAfterLoaded(resultImage != null, mOriginalWidth, mOriginalHeight)
    }

    companion object {
        // ローカルキャッシュの保持日数
        var imageCacheDurationDay = 7

        // ID(md5)の先頭一文字を使って(86400/16)秒（キャッシュ保持期間延長秒数）を算出
        private fun getKeepMilliSec(md5: String): Long {
            // Keep period = (id*86400/16 - 43200 + 86400*days) seconds, spreading expiry over
            // about a day; e.g. first hex char "a" with 7 days gives (54000 - 43200 + 604800) s =
            // 615,600,000 ms, while "0" gives 561,600 s and "f" gives 642,600 s.
            val c = md5.substring(0, 1)
            val id = c.toInt(16)
            return ((id * 86400 / 16).toLong() - (86400 / 2) + 86400L * imageCacheDurationDay) * 1000
        }

        /**
         * ローカルキャッシュファイルの適用性をチェック
         *
         * @return 適用可能な場合はtrue
         */
        @JvmStatic
        fun isLocalImageCacheFileWithInKeepSec(currentMD5Filelocalfile: String?, rawImageUrl: String): Boolean {
            if (currentMD5Filelocalfile == null) {
                return false
            }

            val file = File(currentMD5Filelocalfile)
            val now = System.currentTimeMillis()

            val md5 = StringUtil.md5(rawImageUrl)
            val keepMS = getKeepMilliSec(md5)

            // ローカルファイルが存在して、
            // ID(md5)の先頭一文字を使って(86400/16)秒（キャッシュ保持期間延長秒数）を算出
            // キャッシュ寿命内
            if (file.exists() && now < file.lastModified() + keepMS) {
                MyLog.d(" use localfile [elapse=" + (now - file.lastModified()) + "ms][" + keepMS + "][" + currentMD5Filelocalfile + "]")
                return true
            }

            return false
        }

        @JvmStatic
        fun loadLocalImageCacheFile(currentMD5Filelocalfile: String?): ImageUtil.LoadImageResult? {
            var result: ImageUtil.LoadImageResult? = null
            if (currentMD5Filelocalfile != null) {
                try {
                    val filepath = currentMD5Filelocalfile
                    result = Stats.useLocalAccessingFilesNoSuspend {
                        val maxSize = TPImageUtil.getViewableImageMaxSize()

                        val file = File(filepath)
                        ImageUtil.loadImageFileWithSample(file, maxSize, maxSize)
                    }
                } catch (e: Throwable) {
                    MyLog.w("catch but through", e)
                    result = null
                }
            }
            return result
        }
    }
}
