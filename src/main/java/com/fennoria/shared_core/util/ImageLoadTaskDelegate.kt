package com.fennoria.shared_core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.fennoria.common.AppInjector
import com.fennoria.common.ImageCache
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
import javax.inject.Inject
import jp.quasatro.util.ImageUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtilException

/**
 * Holds the state of one load, so an instance serves one URL and one target size. A
 * mShrunkImageSize of zero or less means the image is not resized and the sampling bound is the
 * viewable maximum.
 */
class ImageLoadTaskDelegate(
    context: Context,
    val mShrunkImageSize: Int,
    val mImageUrl: String?
) {
    /**
     * Set by AppInjector in init. It tells media URLs apart from plain ones and maps them to
     * concrete image URLs.
     */
    @Inject
    lateinit var mediaUrlDispatcher: MediaUrlDispatcherInterface

    /**
     * -1 means no size has been recorded yet. saveOriginalImageSizeIfNotSet writes only while the
     * width is -1, so the first tier to succeed decides the size. A 0 stored when decode options
     * are absent also blocks later writes.
     */
    private var mOriginalWidth = -1
    private var mOriginalHeight = -1

    interface ImageLoadCancelChecker {
        fun isCanceled(): Boolean
    }

    /**
     * Set to true when the context is null or the raw URL cannot be resolved. exec reads it to
     * skip the network step and clears it after a failed download.
     */
    var mCanceled: Boolean = false
    /**
     * Resolved lazily by resolveRawImageUrl and reused by later steps. The profile-icon retry can
     * rewrite it to a _bigger URL.
     */
    private var mRawImageUrl: String? = null
    private var mOnImageLoadListener: OnImageLoadListener? = null
    var mDownloadOriginalImageFromTwitter3rdProviders = false
    /**
     * Set by getRawImageUrl when the original-size local cache file exists, which marks that the
     * result came from that file.
     */
    var mOriginalLocalCacheImageLoaded = false
    var mPreferOriginalLocalCacheImageForTwitter3rdProviders = false

    /**
     * Checked through isImageLoadCanceled after URL resolution. Without a checker, a load is never
     * seen as canceled.
     */
    var mImageLoadCancelChecker: ImageLoadCancelChecker? = null
    private var mStartTime: Long = 0

    init {
        AppInjector.inject(this, context)
    }

    fun setOnImageLoadListener(onImageLoadListener: OnImageLoadListener) {
        mOnImageLoadListener = onImageLoadListener
    }

    /**
     * Fetches from mRawImageUrl, resizes the result and writes it to the memory and file caches.
     * Every exception is logged and turned into null, so callers see only a bitmap or null.
     */
    private fun doDownloadImage(context: Context): Bitmap? {
        if (mRawImageUrl == null) {
            if (!resolveRawImageUrl(context)) {
                mCanceled = true
                return null
            }
        }
        MyLog.dd(" image load task; download start : " + mRawImageUrl!!)
        // Fires only when a real fetch is about to start: both cache tiers missed and the URL has
        // resolved.
        mOnImageLoadListener?.onBeforeDownload()

        try {
            // A return@useNetworkConnectionNoSuspend null leaves only the lambda, not
            // doDownloadImage. It skips all the cache-writing steps when a fetch yields no bitmap.
            return Stats.useNetworkConnectionNoSuspend {
                val downloadResult = try {
                    doDownloadImageFromRawImageUrl(context) ?: return@useNetworkConnectionNoSuspend null
                } catch (e: FileNotFoundException) {
                    // profile_images のオリジナル解像度アイコンの取得に失敗した場合は _bigger 付きのURLでリトライする
                    if (!mRawImageUrl!!.contains("://pbs.twimg.com/profile_images/")) {
                        // Only Twitter profile image URLs get the retry. Any other missing file
                        // propagates to the IOException handler below.
                        throw e
                    }
                    // URLs already at the _bigger or _mini size are not retried, so the retry
                    // happens at most once.
                    if (mRawImageUrl!!.contains("_bigger.") || mRawImageUrl!!.contains("_mini.")) {
                        throw e
                    }

                    // 拡張子の前に _bigger を付加する
                    val biggerUrl = twitterImageUrlToResizedURL(mRawImageUrl, "_bigger")
                    MyLog.ii(
                        "Twitterオリジナル解像度アイコンの取得に失敗したので _bigger に差し替える " +
                            "[$mRawImageUrl] -> [$biggerUrl]"
                    )
                    // Overwrites the shared raw URL, so the retry fetch, the cache file name and
                    // the log lines all use the _bigger address.
                    mRawImageUrl = biggerUrl

                    // retry
                    doDownloadImageFromRawImageUrl(context) ?: return@useNetworkConnectionNoSuspend null
                }

                // Records the fetched bitmap's size before resizing, unless the sampled download
                // already set it. The later call after caching then changes nothing.
                saveOriginalImageSizeIfNotSet(downloadResult.image)
                // リサイズする
                if (mShrunkImageSize > 0) {
                    // サイズ優先でリサイズ
                    downloadResult.image = TPImageUtil.resizeImage_SizePrior(
                        downloadResult.image,
                        mShrunkImageSize, mShrunkImageSize
                    )
                }

                // (1) Twitterへの3rdProviders経由でオリジナル画像をダウンロードした場合はキャッシュしない
                // (2) Twitterへの3rdProviders経由で小サイズ画像の場合だがオリジナルキャッシュから読み込んだ場合はキャッシュしない
                // (3) file://の場合もキャッシュしない
                if (!mDownloadOriginalImageFromTwitter3rdProviders &&
                    !mPreferOriginalLocalCacheImageForTwitter3rdProviders
                ) {
                    if (!mRawImageUrl!!.startsWith("file://")) {
                        // onmemory cache にセット
                        MyLog.dd("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "], [" + mImageUrl + "]")
                        ImageCache.setImage(mImageUrl, downloadResult.image)
                    } else {
                        MyLog.d("do not set image cache (local file)[$mImageUrl]")
                    }
                } else {
                    MyLog.d("do not set image cache (original image)[$mImageUrl]")
                }
                MyLog.ddWithElapsedTime(" image load task; download done [{elapsed}ms]", mStartTime)

                // local cache ファイルに保存
                if (!downloadResult.savedCacheFile && !mRawImageUrl!!.startsWith("file://") && !mRawImageUrl!!.startsWith(
                        "content://"))
                {
                    MyLog.dd(" save to local cache file")
                    val filename = TPImageUtil.makeLocalImageCacheFilename(mRawImageUrl, mShrunkImageSize)
                    TPImageUtil.dumpImageToInternalStorageImageCache(filename, downloadResult.image, context)
                    MyLog.ddWithElapsedTime(" save to local cache file done [{elapsed}ms]", mStartTime)
                }

                // 原寸サイズを記録する
                saveOriginalImageSizeIfNotSet(downloadResult.image)
                MyLog.ddWithElapsedTime(" saved original size [{elapsed}ms]", mStartTime)

                return@useNetworkConnectionNoSuspend downloadResult.image
            }

        } catch (e: MalformedURLException) {
            MyLog.e(" doDownloadImage, error, MalformedURLException[$mRawImageUrl]", e)
            return null
        } catch (e: TkUtilException) {
            MyLog.e(" doDownloadImage, error, TkUtilException[$mRawImageUrl]", e)
            return null
        } catch (e: InterruptedIOException) {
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

    /**
     * savedCacheFile tells doDownloadImage that the sampled download already wrote the cache file,
     * so the bitmap need not be dumped again.
     */
    inner class DownloadResult {
        internal var image: Bitmap? = null
        internal var savedCacheFile: Boolean = false
    }


    @Throws(IOException::class)
    private fun doDownloadImageFromRawImageUrl(context: Context?): DownloadResult? {
        val result = DownloadResult()
        if (mRawImageUrl!!.startsWith("content://")) {
            //
            // content://xxxの場合
            //
            result.image = loadFromContentProvider(context, mRawImageUrl!!)
            if (result.image == null) {
                return null
            }
        } else {
            val imageUrl = URL(mRawImageUrl)

            if (TwitterUrlUtil.isTwitterHostUrl(imageUrl) && context != null) {
                //
                // Twitter.com のDMメディアの場合
                //
                result.image = DMImageUtil.downloadDMImage(context, mRawImageUrl!!)
                if (result.image == null) {
                    return null
                }
            } else if (mRawImageUrl!!.startsWith("file://")) {
                //
                // ローカルファイルの場合
                //
                val filePath = imageUrl.path
                result.image = loadLocalFile(context, filePath)
                if (result.image == null) {
                    MyLog.w(" downloadImage, local file load failed[$mRawImageUrl]")
                    return null
                }
            } else {
                //
                // 通常のURLの場合
                //
                val localcache_path = TPImageUtil.getLocalImageCacheFile(context, mRawImageUrl, mShrunkImageSize)
                if (localcache_path != null) {
                    var sizeX = mShrunkImageSize
                    // For example, mShrunkImageSize 0 makes both bounds getViewableImageMaxSize(),
                    // while 120 samples the image within 120x120.
                    if (sizeX <= 0) {
                        sizeX = TPImageUtil.getViewableImageMaxSize()
                    }
                    var sizeY = sizeX

                    val loadImageResult = TPImageUtil.downloadImageWithSample(
                        context, mRawImageUrl, localcache_path,
                        sizeX, sizeY
                    )
                    if (loadImageResult != null) {
                        result.image = loadImageResult.image
                        // The sizes come from the decode options of the sampled load, or are 0
                        // when no options are returned.
                        mOriginalWidth = if (loadImageResult.options == null) 0 else loadImageResult.options!!.outWidth
                        mOriginalHeight = if (loadImageResult.options == null) 0 else loadImageResult.options!!.outHeight
                        result.savedCacheFile = true
                    }
                } else {
                    // ローカルキャッシュファイル無効
                    result.image = TPImageUtil.downloadImage(context, mRawImageUrl)
                }
                if (result.image == null) {
                    MyLog.w(" downloadImage, failed[$mRawImageUrl]")
                    return null
                }
            }
        }

        return result
    }


    /**
     * Decodes a local cache file and records its size. Unless a third-party flag is set, it also
     * puts the bitmap into the memory cache under mImageUrl. Returns null for a null path or a
     * failed load.
     */
    private fun doLoadImage(image_path: String?): Bitmap? {
        MyLog.d(" image load task; load start : $image_path")
        var bitmap: Bitmap? = null
        if (image_path != null) {
            val loadImageResult = loadLocalImageCacheFile(image_path)
            if (loadImageResult != null) {
                bitmap = loadImageResult.image
                mOriginalWidth = if (loadImageResult.options == null) 0 else loadImageResult.options!!.outWidth
                mOriginalHeight = if (loadImageResult.options == null) 0 else loadImageResult.options!!.outHeight

                // 3rdProviders経由のオリジナル画像関連でなければキャッシュに格納する
                if (!mDownloadOriginalImageFromTwitter3rdProviders &&
                    !mPreferOriginalLocalCacheImageForTwitter3rdProviders
                ) {
                    // onmemory cache にセット
                    MyLog.dd("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "], [" + mImageUrl + "]")
                    ImageCache.setImage(mImageUrl, bitmap)
                }

                MyLog.dWithElapsedTime(" image load task; load done [{elapsed}ms]", mStartTime)
            }
        }
        return bitmap
    }


    /**
     * Looks up the memory cache by mImageUrl. The lookup is skipped when either third-party flag
     * is set, matching the rule that those results are never stored there.
     */
    private fun getImageCache(): Bitmap? {
        //
        // メモリキャッシュのヒットチェック
        //
        if (!mDownloadOriginalImageFromTwitter3rdProviders &&
            !mPreferOriginalLocalCacheImageForTwitter3rdProviders
        ) {
            val img = ImageCache.getImage(mImageUrl)
            if (img != null) {
                MyLog.d("ImageLoadTaskForListView: 遅延後のキャッシュヒット[$mImageUrl]")
                // 原寸サイズを記録する
                saveOriginalImageSizeIfNotSet(img)
                return img
            }
        }
        return null
    }

    /**
     * Maps mImageUrl to a fetchable URL. Plain URLs pass through unchanged, while media URLs go
     * through the dispatcher, where the second argument of getActualMediaUrl picks the original
     * (true) or the small size. A null result means failure or cancellation.
     */
    private fun getRawImageUrl(context: Context?): String? {
        if (!mediaUrlDispatcher.isMediaUrl(mImageUrl)) {
            // サードパーティメディアでなければそのまま
            return mImageUrl
        }

        // サードパーティ画像の場合、オリジナルキャッシュ優先設定なら
        // オリジナルサイズのローカルキャッシュがあればそれを使い、
        // なければダウンロード先画像URLを取得してそれを使う

        val url: String?
        if (mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
            // オリジナルキャッシュがあればそれを使う
            val originalImageUrl = mediaUrlDispatcher.getActualMediaUrl(mImageUrl, true)
            val originalOrRequestedUrl = originalImageUrl ?: mImageUrl

            val localImageCacheFilePath = TPImageUtil.getLocalImageCacheFilePath(
                context,
                originalOrRequestedUrl,
                mShrunkImageSize
            )
            if (localImageCacheFilePath == null) {
                // ここには来ないはず
                return null
            }
            if (File(localImageCacheFilePath).exists()) {
                // オリジナルキャッシュがヒットした場合はそれを使う
                // オリジナルキャッシュ読み込み済フラグを立てる
                MyLog.d("use original cache[$originalOrRequestedUrl]")
                mOriginalLocalCacheImageLoaded = true
                url = originalOrRequestedUrl
            } else {
                // オリジナルキャッシュがヒットしなかった場合は小サイズのURLを使う
                MyLog.d("no original cache: use small size[$originalOrRequestedUrl]")
                url = mediaUrlDispatcher.getActualMediaUrl(mImageUrl, false)
            }
        } else {
            // フラグに従ってURLを取得
            url = mediaUrlDispatcher.getActualMediaUrl(
                mImageUrl,
                mDownloadOriginalImageFromTwitter3rdProviders
            )
        }

        if (url == null) {
            // media providerから画像URL取得失敗
            MyLog.e("サードパーティの画像URL取得失敗 [$mImageUrl]")
            return null
        }

        // cancelチェック
        if (isImageLoadCanceled) {
            MyLog.d("ImageLoadTaskForListView: load canceled(画像URL変換後)")
            return null
        }

        return url
    }

    /**
     * Opens the content URI, decodes it with default options and applies ImageUtil's orientation
     * rotation. The return inside finally means a failure to close the stream yields null even
     * after a successful decode.
     */
    private fun loadFromContentProvider(context: Context?, rawImageUrl: String): Bitmap? {
        var input: InputStream? = null
        try {
            val options = BitmapFactory.Options()
            input = context!!.contentResolver.openInputStream(Uri.parse(rawImageUrl))
            if (input == null) {
                MyLog.e("decode error: cannot open input stream[$rawImageUrl]")
                return null
            }
            val b = BitmapFactory.decodeStream(BufferedInputStream(input), null, options)

            if (b == null) {
                MyLog.e("decode error")
                return null
            }

            val uri = Uri.parse(rawImageUrl)
            return ImageUtil.getRotatedBitmapByOrientation(b, context, uri, null)
        } catch (e: FileNotFoundException) {
            MyLog.e(e)
            return null
        } catch (e: NullPointerException) {
            MyLog.e(e)
            return null
        } finally {
            input?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    MyLog.e(e)
                    return null
                }
            }
        }
    }

    /**
     * Looks for a cache file matching mRawImageUrl and the target size that is still within its
     * keep period. A file that exists but fails to decode is deleted, so the next load goes on to
     * the network.
     */
    private fun loadFromLocalImage(context: Context): Bitmap? {
        //
        // ローカルから取得を試にいく
        //
        if (mRawImageUrl == null) {
            if (!resolveRawImageUrl(context)) {
                mCanceled = true
                return null
            }
        }

        if (mRawImageUrl!!.startsWith("file://")) {
            MyLog.d("ローカルファイルそのものなので探索しない(投稿画像プレビュー)")
        } else {
            val localimage_filename = TPImageUtil.getLocalImageCacheFilePath(context, mRawImageUrl, mShrunkImageSize)

            if (isLocalImageCacheFileWithInKeepSec(localimage_filename, mRawImageUrl!!)) {
                val img = doLoadImage(localimage_filename)
                if (img != null) {
                    // 原寸サイズを記録する
                    saveOriginalImageSizeIfNotSet(img)
                    return img
                } else {
                    // 画像デコードエラーならキャッシュファイルを削除しておく
                    if (localimage_filename != null) {
                        File(localimage_filename).delete()
                    }
                }
            }
        }

        return null
    }

    //////////////////////////////////////////////////////////////////////////////////
    //
    //	ユーティリティ
    //
    //////////////////////////////////////////////////////////////////////////////////

    val isImageLoadCanceled: Boolean
        get() = if (mImageLoadCancelChecker != null) {
            mImageLoadCancelChecker!!.isCanceled()
        } else {
            false
        }

    /**
     * Decodes directly from the path with no sampling, then rotates the bitmap by orientation
     * using that path.
     */
    private fun loadLocalFile(context: Context?, path: String): Bitmap? {
        val image = BitmapFactory.decodeFile(path)
        val uri = Uri.parse(path)
        return ImageUtil.getRotatedBitmapByOrientation(image, context, uri, path)
    }

    /**
     * 画像URLからMediaProvider処理してURLを解決
     *
     * @return Boolean true: URLを解決できた false: 問題ありのため処理を継続できない
     */
    private fun resolveRawImageUrl(context: Context): Boolean {
        // Once resolved, the URL is kept. A failed resolution leaves it null, so a later call
        // tries again.
        if (mRawImageUrl != null) {
            return true // 解決済み
        }
        mRawImageUrl = getRawImageUrl(context)
        return mRawImageUrl != null
    }

    // 最後の "." の直前に suffix を挿入する
    private fun twitterImageUrlToResizedURL(url: String?, suffix: String): String? {
        // For example, ".../abc.jpg" with "_bigger" becomes ".../abc_bigger.jpg". The split is at
        // the last dot in the whole URL.
        if (url != null) {
            val index = url.lastIndexOf(".")
            return url.substring(0, index) + suffix + url.substring(index)
        }
        return null
    }

    /**
     * onBeforeDownload fires only before a network-tier fetch. onAfterLoaded is sent by
     * execOnImageLoadListener, not by exec.
     */
    interface OnImageLoadListener {
        fun onBeforeDownload()
        fun onAfterLoaded(result: Boolean, originalWidth: Int, originalHeight: Int)
    }


    /**
     * The entry point. startTime is the base for the elapsed-time logs. log receives "F" before
     * the file tier and "N" before the network tier, and each tier returns on the first bitmap it
     * gets.
     */
    fun exec(context: Context?, log: PerfLogManager.LogItem?, startTime: Long): Bitmap? {
        mStartTime = startTime

        if (context == null) {
            mCanceled = true
            return null
        }

        if (mImageUrl == null) {
            // ありえないはず
            return null
        }

        //
        // メモリキャッシュのヒットチェック
        //
        val image = getImageCache()
        if (image != null) {
            return image
        }


        //
        // ローカルから取得を試にいく
        //
        PerfLogManager.LogItem.addEvent(log, "F")
        val localImage = loadFromLocalImage(context)
        if (localImage != null) {
            return localImage
        }

        // タスク停止指示が来たらすぐやめる
        if (mCanceled) {
            return null
        }

        //
        // Webから取得にいく
        //
        PerfLogManager.LogItem.addEvent(log, "N")
        val loadedImage = doDownloadImage(context)
        if (loadedImage != null) {
            // 取得成功
            return loadedImage
        }

        // 取得失敗
        mCanceled = false // キャンセル解除しとく

        return null
    }

    /**
     * Called after exec with its result. The sizes stay -1 when no tier recorded them.
     */
    fun execOnImageLoadListener(bitmap: Bitmap?) {
        mOnImageLoadListener?.onAfterLoaded(bitmap != null, mOriginalWidth, mOriginalHeight)
    }

    /**
     * The first call wins. Later calls, such as the one after resizing, leave the recorded size
     * untouched.
     */
    private fun saveOriginalImageSizeIfNotSet(bitmap: Bitmap?) {
        if (mOriginalWidth == -1) {
            mOriginalWidth = bitmap!!.width
            mOriginalHeight = bitmap.height
        }
    }

    companion object {
        /**
         * The base keep period, in days, for local cache files. getKeepMilliSec adds a per-URL
         * offset to it.
         */
        var imageCacheDurationDay = 7 // default value

        /**
         * Loads a cache file, sampled down to the viewable maximum size, inside
         * Stats.useLocalAccessingFilesNoSuspend. Any Throwable is logged and becomes null.
         */
        fun loadLocalImageCacheFile(path: String?): ImageUtil.LoadImageResult? {
            if (path != null) {
                try {
                    return Stats.useLocalAccessingFilesNoSuspend(fun(): ImageUtil.LoadImageResult? {
                        val sizeX = TPImageUtil.getViewableImageMaxSize()
                        val sizeY = sizeX
                        val file = File(path)
                        // サンプリングで表示可能な最大サイズ以下に抑える
                        return ImageUtil.loadImageFileWithSample(file, sizeX, sizeY)
                    })
                } catch (e: Throwable) {
                    MyLog.w("catch but through", e)
                }
            }
            return null
        }
        /**
         * True only when the file exists and its modification time plus the keep period is still
         * in the future. A null name counts as a miss.
         */
        fun isLocalImageCacheFileWithInKeepSec(filename: String?, rawImageUrl: String): Boolean {
            if (filename == null) {
                return false
            } else {
                val f = File(filename)
                val current_time = System.currentTimeMillis()
                val keepMilliSec = getKeepMilliSec(StringUtil.md5(rawImageUrl))
                if (f.exists() && current_time < f.lastModified() + keepMilliSec) {
                    MyLog.d(
                        " use localfile [elapse=" + (current_time - f.lastModified()) +
                            "ms][" + keepMilliSec + "][" + filename + "]"
                    )
                    return true
                }
                return false
            }
        }
        /**
         * Reads the first character of the URL's md5 as a hex digit. With imageCacheDurationDay 7,
         * digit 0 gives -43200 + 604800 = 561600 s, digit 8 gives exactly 604800 s and digit f
         * gives 37800 + 604800 = 642600 s. Each URL therefore keeps a fixed expiry, while
         * different URLs expire at different times.
         */
        private fun getKeepMilliSec(encodingStr: String): Long {
            val firstHex = encodingStr.substring(0, 1)
            // -12時間〜+12時間を追加
            var sec = (Integer.parseInt(firstHex, 16) * 24 * 60 * 60 / 16 - 12 * 60 * 60).toLong()
            sec += imageCacheDurationDay.toLong() * 24 * 60 * 60

            return sec * 1000 // return milli-sec
        }
    }
}
