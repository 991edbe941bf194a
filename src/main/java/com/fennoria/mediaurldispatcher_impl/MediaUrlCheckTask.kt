/*
 * Decides in the background whether a media URL is an image or a playable movie, and which URL to
 * play, then reports this to an optional receiver. The URL is first classified without network
 * access. Internal-browser and external-browser types return at once. Old official GIFs are
 * resolved by downloading their page. Any other URL is offered to a fixed list of site detectors.
 * Detectors fetch JSON through a shared loader that reads an internal cache first and downloads
 * only on a miss. Progress is requested from the worker thread with publishProgress and shown on
 * the UI thread.
 */
package com.fennoria.mediaurldispatcher_impl

import android.content.Context

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.mediaurldispatcher_api.MovieUrlWithType
import com.fennoria.shared_core.asMainOkHttpClientProvider

import java.lang.ref.WeakReference

import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil

import m.x

class MediaUrlCheckTask(
    context: Context,
    private val mUrl: String,
    private val mCallback: MediaUrlCheckResultReceiver?
) : MyAsyncTask<Void, Void, MovieUrlWithType?>() {
    /**
     * The context is held weakly so a pending task does not keep it alive. Each use reads it
     * again, and it may be null by then.
     */
    private val mContextRef: WeakReference<Context> = WeakReference(context)
    private val okHttpClient: x = context.asMainOkHttpClientProvider().provideOkHttpClient
    /**
     * Only the official GIF path sets this. It is returned to the caller inside the result.
     */
    private var mMovieHtml: String? = null
    /**
     * This loader is passed to every detector, so caching and the progress dialog are handled
     * here. Detectors only supply a file name and a URL.
     */
    private val jsonLoader = object: JsonLoader() {
        public override fun loadCacheFileOrDownload(cacheFilename: String, url: String): String? {
            val context = mContextRef.get()
                ?: return null

            // キャッシュに無ければ取得する(必要な時だけプログレスダイアログ表示)
            var jsonString: String? = IOUtil.loadInternalStorageCacheFileToString(
                cacheFilename,
                context
            )
            if (jsonString != null) {
                MyLog.d("loadCacheFileOrDownload: found html cache file[$cacheFilename]")
            } else {
                // キャッシュに無いので取得する
                MyLog.d("loadCacheFileOrDownload: html cache file not found[$cacheFilename]")
                showProgressDialog()
                // A successful download is saved under the same file name, so a later call is
                // served from the cache. A failed download is not cached.
                jsonString = TkUtil.downloadStringWithRedirect(okHttpClient, url)

                if (jsonString == null) {
                    MyLog.d("loadCacheFileOrDownload: load error[$url]")
                    return null
                }

                // 念のためキャッシュに保存
                IOUtil.dumpFileToInternalStorageCache(cacheFilename, jsonString, mContextRef.get())
                MyLog.d("loadCacheFileOrDownload: dump[$cacheFilename]")
            }
            return jsonString
        }

        public override fun showProgressDialog() {
            // This runs on the worker thread. onProgressUpdate then shows the dialog on the UI
            // thread.
            publishProgress()
        }
    }

    override fun doInBackground(vararg params: Void?): MovieUrlWithType? {
        val startTime = System.currentTimeMillis()
        try {
            return getMovieUrl_Blocking(mContextRef.get(), mUrl)
        } finally {
            // Inside finally, the elapsed time is logged even when the lookup throws.
            MyLog.dWithElapsedTime("getMovieUrl_Blocking: [{elapsed}ms]", startTime)
        }
    }

    /**
     * URLから動画へのアクセスURLを取得する
     *
     * @param url チェック対象のURL
     * @return 動画へのアクセスURL、画像の場合はnull
     */
    private fun getMovieUrl_Blocking(context: Context?, url: String?): MovieUrlWithType? {
        // A lost context or missing URL is reported as an image instead of failing.
        if (url == null || context == null) {
            return MovieUrlWithType(MediaUrlType.IMAGE, null)
        }
        val type = MediaUrlDispatcherDelegate.getMediaUrlType_NonBlocking(url)
        when(type) {
            MediaUrlType.IMAGE -> {
                // Not internal-browser
                return null
            }
            MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.EX_BROWSER -> {
                return MovieUrlWithType(type, url)
            }
            MediaUrlType.OFFICIAL_OLD_GIF -> {
                val mp4Url = getOfficialGifMP4Url(url)
                return MovieUrlWithType(type, mp4Url)
            }
            else -> {}
        }
        MyLog.dd("[$url]")
        // Order matters: the first detector that returns a non-null result wins.
        val handlers = arrayOf(
            InstagramDetector,
            TwitPicDetector,
            MobyToDetector,
            VineDetector,
        )
        for (handler in handlers) {
            val result = handler.getMovieUrl(url, context, jsonLoader)
            if (result != null) {
                return result
            }
        }
        return null
    }

    /**
     * 公式GIFのURLから対応するMP4のURLを抽出する
     *
     *
     * まずHTMLを取得し、videoを探す:
     * <div class="AdaptiveMedia-videoContainer ">
     * <video preload="auto" autoplay="" loop="" data-aria-label-part="0">
     * <source video-src="https://pbs.twimg.com/tweet_video/BsLd3HeCUAANmmC.mp4" video-src-large="https://pbs.twimg.com/tweet_video/BsLd3HeCUAANmmC.mp4">
     * </source></video></div>
     *
     * @param officialGifUrl 公式GIFのURL
     * @return 動画のURL
     */
    private fun getOfficialGifMP4Url(officialGifUrl: String): String? {

        // HTMLを取得
        publishProgress()

        MyLog.d("getOfficialGifMP4Url: start[$officialGifUrl]")
        val html = TkUtil.downloadStringWithRedirect(okHttpClient, officialGifUrl)
        if (html == null) {
            MyLog.w("getOfficialGifMP4Url: null")
            return null
        }
        MyLog.d("getOfficialGifMP4Url: result length[" + html.length + "]")

        // デバッグモードではHTMLをファイル保存する
        if (TkConfig.debugMode.value) {
            val file = "official_gif.html"
            IOUtil.dumpFileToInternalStorageAppFilesDirectory(file, html, mContextRef.get())
        }
        // This keeps the page HTML so the receiver gets it with the result.
        mMovieHtml = html

        // HTMLの該当部分を探す
        val mp4Url = StringUtil.extractMatchString("<source.*?src=\"(.*?)\"", html, null)
        MyLog.d("getOfficialGifMP4Url: mp4[$mp4Url]")
        return mp4Url
    }

    override fun onPostExecute(result: MovieUrlWithType?) {
        myCloseProgressDialog()
        val realResult = MediaUrlCheckResult(
            mUrl,
            result ?: MovieUrlWithType(MediaUrlType.IMAGE, null),
            mMovieHtml
        )
        mCallback?.onResult(realResult)
        super.onPostExecute(result)
    }

    override fun onProgressUpdate(vararg values: Void?) {
        val context = mContextRef.get()
            ?: return
        // This is skipped once the context is gone, so no dialog is opened for a detached screen.
        myShowProgressDialog(context, "Loading...")
        super.onProgressUpdate(*values)
    }

}
