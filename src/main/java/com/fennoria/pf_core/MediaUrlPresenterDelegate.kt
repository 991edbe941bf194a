/*
 * Routes a media URL to the image viewer, the movie player, the internal classic browser or an
 * external browser. openMedia first decides synchronously from the type of the RenderMediaEntity
 * whose url matches. If no such rule applies, it launches a coroutine in the activity's
 * lifecycleScope that asks the MediaUrlDispatcher to classify the URL and passes the result to
 * openMediaByCheckResult. Most routes build an intent through the activity's main-activity
 * provider and start it. The delegate keeps no state beyond its constructor arguments and the
 * dispatcher's logger.
 */
package com.fennoria.pf_core

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.launch

/**
 * The nullable fragment only changes how openTweetOrExternalBrowser reaches an external browser.
 */
class MediaUrlPresenterDelegate(
    private val activity: ComponentActivity,
    private val fragment: PagerFragmentImpl?,
    private val mediaUrlDispatcher: MediaUrlDispatcher,
) {
    private val logger = mediaUrlDispatcher.getLogger

    /**
     * Returns false without opening anything when a non-IMAGE URL is not recognized by isMediaUrl,
     * so that openImageViewerOrExternalBrowser can fall back. Otherwise it opens the viewer with
     * every sibling URL and the position of targetUrl.
     */
    private fun openImageViewer(
        targetUrl: String,
        renderMediaEntities: List<RenderMediaEntity>?,
        renderVideoEntities: List<RenderVideoEntity?>?,
        saveFilenames: List<String>?,
        type: MediaUrlType,
    ): Boolean {
        if (type == MediaUrlType.IMAGE) {
            logger.dd { "画像ファイルと判定済みなので再チェック不要" }
        } else {
            if (!mediaUrlDispatcher.isMediaUrl(targetUrl)) {
                logger.ww("url is not an image url[$targetUrl]")
                return false
            }
        }

        // 同列の画像を抽出
        val urls = renderMediaEntities!!.map { it.url }
        // With urls [a, b, c] and targetUrl b, index is 1. A targetUrl that is absent gives -1,
        // which is passed on unchanged.
        var index = renderMediaEntities.indexOfFirst { it.url == targetUrl }
        logger.dd { "urls[${urls.joinToString()}], index[$index]" }

        val intent = activity.asMainActivityProvider().activityProvider.createImageViewerActivityIntent(
            this.activity, ImageViewerMediaParam(
                urls.toTypedArray(),
                targetUrl,
                index,
                false,
                renderMediaEntities,
                renderVideoEntities,
                saveFilenames
            )
        )
        activity.startActivity(intent)
        return true
    }

    /**
     * Falls back to the tweet or external-browser route when the viewer refuses the URL.
     */
    private fun openImageViewerOrExternalBrowser(
        targetUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        renderVideoEntities: List<RenderVideoEntity?>,
        saveFilenames: List<String>?,
        type: MediaUrlType
    ) {
        if (!openImageViewer(targetUrl, renderMediaEntities, renderVideoEntities, saveFilenames, type)) {
            openTweetOrExternalBrowser(targetUrl)
        }
    }

    private fun openMediaByCheckResult(
        result: MediaUrlCheckResult,
        renderMediaEntities: List<RenderMediaEntity>?,
        renderVideoEntities: List<RenderVideoEntity?>?,
        saveFilenames: List<String>?
    ) {
        val url = result.url
        val movieHtml = result.movieHtml
        val movieUrlWithType = result.movieUrlWithType
        val movieUrl = movieUrlWithType.movieUrl
        logger.dd { "[$url], movieUrl[$movieUrl], result[$movieUrlWithType]" }

        when (movieUrlWithType.urlType) {
            // This type only logs an error and nothing is opened.
            MediaUrlType.ANIMATED_GIF_OR_VIDEO -> {
                logger.ee("no actions")
            }

            MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                // The save filename is picked by the position of url among the render entities.
                // Null entities give -1, and getOrNull turns that, or a missing match, into null.
                val saveFilename = saveFilenames?.getOrNull(renderMediaEntities?.indexOfFirst { it.url == url } ?: -1)
                openMoviePlayer(url, movieUrl, movieHtml, saveFilename)
            }

            MediaUrlType.OFFICIAL_OLD_GIF -> {
                // Unlike MOVIE_INTERNAL_PLAYER, a null movieUrl here opens nothing and shows no
                // toast. The other branch leaves that check to openMoviePlayer, which shows a
                // toast.
                if (movieUrl != null) {
                    val saveFilename = saveFilenames?.getOrNull(renderMediaEntities?.indexOfFirst { it.url == url } ?: -1)
                    openMoviePlayer(url, movieUrl, movieHtml, saveFilename)
                }
            }

            MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.IMAGE,
            MediaUrlType.GIF,
            MediaUrlType.APNG,
            MediaUrlType.UNKNOWN -> {
                // movieUrlを内部ブラウザで表示する
                if (movieUrl != null) {
                    // A movie URL takes precedence over the image viewer, even for IMAGE results.
                    showInternalClassicBrowser(movieUrl, url)
                } else if (renderMediaEntities != null && renderVideoEntities != null) {
                    // urlType is passed on, so an IMAGE result skips the second isMediaUrl check.
                    openImageViewerOrExternalBrowser(url, renderMediaEntities, renderVideoEntities, saveFilenames, movieUrlWithType.urlType)
                } else {
                    Toast.makeText(activity, "cannot get url", Toast.LENGTH_SHORT).show()
                }
            }

            MediaUrlType.EX_BROWSER -> {
                openTweetOrExternalBrowser(url)
            }
        }
    }

    /**
     * Hands the browser both the resolved movie URL and the URL it came from.
     */
    private fun showInternalClassicBrowser(movieUrl: String, originalUrl: String) {
        val intent = activity.asMainActivityProvider().activityProvider.createInternalClassicBrowserIntent(activity, movieUrl, originalUrl)
        activity.startActivity(intent)
    }

    /**
     * The type checks run in order and the first match returns. Anything unmatched goes to the
     * asynchronous dispatcher check.
     */
    fun openMedia(
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>?,
        videoEntities: List<RenderVideoEntity?>?,
        saveFilenames: List<String>?,
    ) {
        // 同列に存在するか?
        val targetMediaEntity = mediaEntities?.firstOrNull { it.url == mediaUrl }

        logger.dd { "targetMediaEntity[$targetMediaEntity]" }
        // An animated GIF whose URL ends in .mp4 falls through all three checks to the dispatcher.
        // The viewer call passes a non-IMAGE type, so it re-checks the URL, and a false result is
        // ignored.
        if (targetMediaEntity != null && targetMediaEntity.type == RenderMediaEntity.Type.AnimatedGif) {
            // アニメGIF
            if (!mediaUrl.endsWith(".mp4")) {
                openImageViewer(
                    targetMediaEntity.url,
                    mediaEntities,
                    emptyList(),
                    saveFilenames,
                    MediaUrlType.ANIMATED_GIF_OR_VIDEO
                )
                return
            }
        }

        if (targetMediaEntity != null && targetMediaEntity.type == RenderMediaEntity.Type.APNG) {
            // APNG
            openImageViewer(
                targetMediaEntity.url,
                mediaEntities,
                emptyList(),
                saveFilenames,
                MediaUrlType.ANIMATED_GIF_OR_VIDEO
            )
            return
        }

        // For a video, the media URL serves as both page URL and movie URL, and without HTML the
        // title stays empty.
        if (targetMediaEntity?.type == RenderMediaEntity.Type.Video) {
            // 動画: 動画プレイヤーで開く
            val index = mediaEntities!!.indexOfFirst { it.url == mediaUrl }
            openMoviePlayer(
                mediaUrl,
                mediaUrl,
                null,
                saveFilenames?.getOrNull(index)
            )
            return
        }

        // 動画か動画情報を探す
        activity.lifecycleScope.launch {
            // ここから非同期処理
            logger.dd { "動画判定開始[$mediaUrl]" }

            // A null result ends the coroutine without any message. Being in lifecycleScope, the
            // work is cancelled once the activity is destroyed.
            val result = mediaUrlDispatcher.checkMediaUrlAsync(activity, mediaUrl) ?: return@launch

            openMediaByCheckResult(result, mediaEntities, videoEntities, saveFilenames)
        }
    }

    /**
     * Shows a toast and stops when there is no movie URL; otherwise it starts the player with a
     * title taken from the HTML.
     */
    fun openMoviePlayer(url: String, movieUrl: String?, movieHtml: String?, saveFilename: String?) {
        if (movieUrl == null) {
            Toast.makeText(this.activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show()
            return
        }

        // ムービータイトルを取り出す (HTMLがある場合にチェック)
        var movieTitle: String? = ""
        // The title is the text between "<title>" and the next "<", with HTML entities unescaped.
        // No match gives null, which becomes "" in the intent.
        if (movieHtml != null) {
            movieTitle =
                StringUtil.extractMatchString("<title>(.*?)<", movieHtml, null)
                    ?.let { StringUtil.unescapeHtmlSpecialChars(it) }
            logger.d("title[$movieTitle]")
        }

        val intent = this.activity.asMainActivityProvider().activityProvider.createMoviePlayerActivityIntent(
            this.activity,
            url,
            movieUrl,
            movieTitle ?: "",
            saveFilename
        )
        this.activity.startActivity(intent)
    }

    /**
     * With a fragment, a missing fennoRiaActivity or a null url returns before anything opens.
     * Without one, the url, possibly null, goes to TkBrowserUtil.
     */
    fun openTweetOrExternalBrowser(url: String?) {
        // ツイート or 外部ブラウザ
        if (fragment != null) {
            // メインアクティビティ(FennoRiaActivity)のメソッドを使う
            val fennoRiaActivity = fragment.fennoRiaActivity ?: return
            // If the fragment has no fennoRiaActivity, the return above opens nothing.
            fennoRiaActivity.openExternalBrowser(url ?: return)
        } else {
            TkBrowserUtil.openExternalBrowser(activity, url)
        }
    }
}
