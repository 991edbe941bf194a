/*
 * Resolves a media URL in the background into a MovieUrlWithType and hands the outcome, wrapped in
 * a MediaUrlCheckResult, to the optional callback. doInBackground runs getMovieUrl_Blocking, which
 * classifies the URL through MediaUrlDispatcher, returns early for known types and otherwise asks
 * each site detector in turn, passing this task as the JsonLoader so detectors can read cached
 * text, download it and show progress. The Context is held only weakly, so every path must cope
 * with it being gone. mMovieHtml is filled only on the official GIF path and is forwarded with the
 * result.
 */
package com.fennoria.mediaurldispacher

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

class MediaUrlCheckTask(context: Context, val mUrl: String, private val mCallback: MediaUrlCheckResultReceiver?)
    : MyAsyncTask<Void, Void, MovieUrlWithType>(), JsonLoader {
    /**
     * Weak so a running task does not keep the Context alive; each get() may return null once it
     * is collected.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Stays null unless getOfficialGifMP4Url downloaded the page; passed through untouched in
     * onPostExecute.
     */
    private var mMovieHtml: String? = null

    /**
     * When the Context has been collected, neither the dialog nor the super call runs.
     */
    override fun onProgressUpdate(vararg values: Void?) {
        val context = mContextRef.get()
        if (context != null) {
            myShowProgressDialog(context, "Loading...")
            super.onProgressUpdate(*values)
        }
    }

    /**
     * A null context or url yields IMAGE with a null URL, and a null return is turned into that
     * same value by onPostExecute, so callers see IMAGE for both.
     */
    private fun getMovieUrl_Blocking(context: Context?, url: String?): MovieUrlWithType? {
        if (url == null || context == null) {
            return MovieUrlWithType(MediaUrlType.IMAGE, null)
        }

        val mediaUrlType = MediaUrlDispatcher.INSTANCE.getMediaUrlType_NonBlocking(url)
        when (mediaUrlType) {
            MediaUrlType.IMAGE -> return null
            MediaUrlType.OFFICIAL_OLD_GIF -> {
                // The type is kept even when the download or the pattern match fails, giving
                // OFFICIAL_OLD_GIF with a null URL.
                return MovieUrlWithType(mediaUrlType, getOfficialGifMP4Url(url))
            }
            MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.EX_BROWSER -> {
                return MovieUrlWithType(mediaUrlType, url)
            }
            else -> Unit
        }

        MyLog.dd("[$url]")

        // ひとつずつ直接解析する
        val detectors = arrayOf(InstagramDetector.INSTANCE, TwitPicDetector.INSTANCE, MobyToDetector.INSTANCE, VineDetector.INSTANCE)
        // The first detector returning non-null wins, so array order decides precedence when
        // several could match.
        for (detector in detectors) {
            val movieUrl = detector.getMovieUrl(url, context, this)
            if (movieUrl != null) {
                return movieUrl
            }
        }
        return null
    }

    private fun getOfficialGifMP4Url(html_url: String): String? {
        // プログレスダイアログ表示
        showProgressDialog()

        // html をダンプするなど
        MyLog.d("getOfficialGifMP4Url: start[$html_url]")
        val html = TkUtil.downloadStringWithRedirect(html_url)
        if (html == null) {
            MyLog.w("getOfficialGifMP4Url: null")
            return null
        }

        MyLog.d("getOfficialGifMP4Url: result length[" + html.length + "]")

        if (TkConfig.debugMode) {
            IOUtil.dumpFileToInternalStorageAppFilesDirectory("official_gif.html", html, mContextRef.get())
        }

        mMovieHtml = html
        // パースしてmp4リンクを取得 <source video-src="..."
        val mp4 = StringUtil.extractMatchString("<source.*?src=\"(.*?)\"", html, null)
        MyLog.d("getOfficialGifMP4Url: mp4[$mp4]")
        return mp4
    }

    /**
     * Elapsed time is logged in finally, so it is recorded even when the lookup throws.
     */
    override fun doInBackground(vararg params: Void?): MovieUrlWithType? {
        val start = System.currentTimeMillis()
        try {
            return getMovieUrl_Blocking(mContextRef.get(), mUrl)
        } finally {
            MyLog.dWithElapsedTime("getMovieUrl_Blocking: [{elapsed}ms]", start)
        }
    }

    override fun onPostExecute(result: MovieUrlWithType?) {
        // Closed regardless of whether a progress update ever showed the dialog.
        myCloseProgressDialog()
        val checkResult = MediaUrlCheckResult(
            mUrl, result ?: MovieUrlWithType(MediaUrlType.IMAGE, null),
            mMovieHtml
        )
        mCallback?.onResult(checkResult)
        super.onPostExecute(result)
    }

    override fun showProgressDialog() {
        publishProgress()
    }

    /**
     * Cache first: on a hit no progress is shown and nothing is downloaded; on a miss the
     * downloaded text is written to the cache. Returns null when the Context is gone or the
     * download fails, and failures are not cached, so a later call tries the network again.
     */
    override fun loadCacheFileOrDownload(cacheFilename: String, url: String): String? {
        val context = mContextRef.get()
        if (context != null) {

            // キャッシュ読み込み
            var html: String? = jp.quasatro.util.IOUtil.loadInternalStorageCacheFileToString(cacheFilename, context)
            if (html != null) {
                // found
                MyLog.d("loadCacheFileOrDownload: found html cache file[$cacheFilename]")
            } else {
                // not found
                MyLog.d("loadCacheFileOrDownload: html cache file not found[$cacheFilename]")

                // ロード開始のプログレスダイアログ表示
                showProgressDialog()

                // ダウンロード
                html = TkUtil.downloadStringWithRedirect(url)
                if (html == null) {
                    MyLog.d("loadCacheFileOrDownload: load error[$url]")
                    return null
                } else {
                    jp.quasatro.util.IOUtil.dumpFileToInternalStorageCache(cacheFilename, html, mContextRef.get())
                    MyLog.d("loadCacheFileOrDownload: dump[$cacheFilename]")
                }
            }

            return html
        }

        return null
    }
}
