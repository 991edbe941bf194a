/*
 * Works out what kind of media a URL points to off the main thread and hands a MediaUrlCheckResult
 * to the receiver in onPostExecute. MediaUrlDispatcher's quick classification settles most types;
 * the rest go through the extractors in order. Each extractor is given this task as its
 * JsonLoader, so its downloads share the same internal cache and progress dialog. The dialog is
 * requested only before network access and is closed in onPostExecute. The Context is held weakly,
 * and a collected Context makes lookups end early.
 */
package com.fennoria.mediaurldispacher_impl

import android.content.Context
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import java.lang.ref.WeakReference
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil

class MediaUrlCheckTask(
    context: Context, private val mUrl: String,
    private val mCallback: MediaUrlCheckResultReceiver?
) : MyAsyncTask<Void, Void, MovieUrlWithType?>(), JsonLoader {

    /**
     * The Context is held weakly, so the task does not keep it strongly reachable, and every use
     * must handle get() returning null.
     */
    private val mContextRef: WeakReference<Context>
    /**
     * Set only on the OFFICIAL_OLD_GIF path and handed to the result unchanged; it stays null
     * otherwise.
     */
    private var mMovieHtml: String? = null

    init {
        this.mContextRef = WeakReference(context)
    }

    // バックグラウンド実行
    @Suppress("SameParameterValue")
    private fun getMovieUrl_Blocking(
        context: Context?,
        url: String?
    ): MovieUrlWithType? {

        // A missing URL or a collected Context ends as a plain image result.
        if (url == null || context == null) return MovieUrlWithType(MediaUrlType.IMAGE, null)

        val mediaUrlType = MediaUrlDispatcher.INSTANCE.getMediaUrlType_NonBlocking(url)
        when (mediaUrlType) {
            // A null result still reaches the receiver as IMAGE, because onPostExecute substitutes
            // that type.
            MediaUrlType.IMAGE            -> return null
            MediaUrlType.EX_BROWSER,
            MediaUrlType.MOVIE_INTERNAL_BROWSER
                                          -> return MovieUrlWithType(mediaUrlType, url)
            MediaUrlType.OFFICIAL_OLD_GIF -> return MovieUrlWithType(
                mediaUrlType,
                getOfficialGifMP4Url(url)
            )
            else                          -> {
                // continue
            }
        }

        MyLog.dd("[$url]")
        // Order matters: the first extractor that returns non-null wins, and each one checks its
        // own URL pattern.
        val extractors = arrayOf<MovieUrlExtractor>(
            InstagramDetector,
            TwitPicDetector.INSTANCE,
            MobyToDetector.INSTANCE,
            VineDetector.INSTANCE
        )
        for (ex in extractors) {
            val result = ex.getMovieUrl(url, context, this)
            if (result != null) {
                return result
            }
        }
        return null
    }

    private fun getOfficialGifMP4Url(url: String): String? {

        // The download below goes to the network, so the dialog is requested first.
        showProgressDialog()

        MyLog.d("getOfficialGifMP4Url: start[$url]")
        val result = TkUtil.downloadStringWithRedirect(url)
        if (result == null) {
            MyLog.w("getOfficialGifMP4Url: null")
            return null
        }
        MyLog.d("getOfficialGifMP4Url: result length[" + result.length + "]")

        if (TkConfig.debugMode.value) {
            IOUtil.dumpFileToInternalStorageAppFilesDirectory(
                "official_gif.html",
                result,
                mContextRef.get()
            )
        }

        mMovieHtml = result
        // The src of the first <source> tag is taken. If nothing matches, the null is still
        // wrapped in an OFFICIAL_OLD_GIF result.
        val mp4Url = StringUtil.extractMatchString("<source.*?src=\"(.*?)\"", result, null)
        MyLog.d("getOfficialGifMP4Url: mp4[$mp4Url]")
        return mp4Url
    }

    override fun doInBackground(vararg params: Void): MovieUrlWithType? {
        val loggingStartTime = System.currentTimeMillis()
        try {
            return getMovieUrl_Blocking(mContextRef.get(), mUrl)
        } finally {
            MyLog.dWithElapsedTime("getMovieUrl_Blocking: [{elapsed}ms]", loggingStartTime)
        }
    }

    override fun loadCacheFileOrDownload(cacheFilename: String, url: String): String? {
        val context = mContextRef.get() ?: return null
        val html: String?
        html =
            IOUtil.loadInternalStorageCacheFileToString(cacheFilename, context)?.also {
                MyLog.d("loadCacheFileOrDownload: found html cache file[$cacheFilename]")
            } ?: run {
                MyLog.d("loadCacheFileOrDownload: html cache file not found[$cacheFilename]")

                showProgressDialog()

                TkUtil.downloadStringWithRedirect(url)?.also {
                    IOUtil.dumpFileToInternalStorageCache(cacheFilename, it, mContextRef.get())
                    MyLog.d("loadCacheFileOrDownload: dump[$cacheFilename]")
                } ?: run {
                    MyLog.d("loadCacheFileOrDownload: load error[$url]")
                    return null
                }
            }
        return html
    }

    // メインスレッドで処理
    override fun onPostExecute(result: MovieUrlWithType?) {
        myCloseProgressDialog()

        val r: MediaUrlCheckResult?
        if (result != null) {
            r = MediaUrlCheckResult(mUrl, result, mMovieHtml)
        } else {
            // A null from the background becomes IMAGE with no URL, so the receiver always gets a
            // non-null result.
            r = MediaUrlCheckResult(mUrl, MovieUrlWithType(MediaUrlType.IMAGE, null), mMovieHtml)
        }
        mCallback?.onResult(r)

        super.onPostExecute(result)
    }

    override fun onProgressUpdate(vararg values: Void) {
        // If the Context is gone, no dialog is shown and the progress update is dropped.
        mContextRef.get()?.let {
            myShowProgressDialog(it, "Loading...")
            super.onProgressUpdate(*values)
        }
    }

    override fun showProgressDialog() {
        // Only publishes progress; the dialog itself is opened in onProgressUpdate.
        publishProgress()
    }
}
