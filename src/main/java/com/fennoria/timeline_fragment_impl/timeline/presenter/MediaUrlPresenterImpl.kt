/*
 * Routes a tap on a tweet's media or media link to a target: the movie player, the in-app image
 * viewer, an internal browser, the tweet screen or an external browser. Callers either hand in an
 * EntitySupport, from which render entities are built here, or pass ready-made entity lists. When
 * a video entity matches the URL, the movie player opens at once. Otherwise the dispatcher checks
 * the URL in a coroutine, and its result picks the target. Media and video lists travel side by
 * side to the image viewer, with entry i of one describing entry i of the other.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.app.Activity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.util.getId
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.launch
import twitter4j.EntitySupport

class MediaUrlPresenterImpl(private val mediaUrlDispatcher: MediaUrlDispatcher) : MediaUrlPresenter {
    private val logger: MyLogger = mediaUrlDispatcher.getLogger

    /**
     * Builds the two side-by-side lists that later reach the image viewer. Both are null when
     * entitySupport is null, and then openMediaByCheckResult shows a toast instead of opening the
     * viewer for image-like results.
     */
    private fun convertToRenderEntities(entitySupport: EntitySupport?): Pair<List<RenderMediaEntity>?, List<RenderVideoEntity?>?> {
        if (entitySupport == null) return Pair(null, null)

        val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntities(entitySupport)
        val videoEntities = convertToVideoEntities(entitySupport, renderMediaEntities)
        return Pair(renderMediaEntities, videoEntities)
    }

    /**
     * Returns exactly one element per media entity, in the same order. Only Video and AnimatedGif
     * entries get a looked-up video entity; all others map to null. For example, [photo, video]
     * becomes [null, entity-or-null].
     */
    private fun convertToVideoEntities(
        entitySupport: EntitySupport,
        mediaEntities: List<RenderMediaEntity>
    ): List<RenderVideoEntity?> {
        // Complemented medias cached under the tweet's id are passed as a second source for the
        // video lookup, alongside the tweet's own mediaEntities.
        val medias = AppCache.getComplementedMedias(entitySupport.getId())
        return mediaEntities.map { mediaEntity ->
            when (mediaEntity.type) {
                RenderMediaEntity.Type.Video, RenderMediaEntity.Type.AnimatedGif ->
                    mediaUrlDispatcher.getRenderVideoEntity(
                        mediaEntity.url, entitySupport.mediaEntities, medias
                    )
                else -> null
            }
        }
    }

    /**
     * Tries direct video playback first. Only when no video entity matches the URL does it rebuild
     * the entity lists and fall back to the asynchronous URL check.
     */
    private fun openMedia2(activity: ComponentActivity, impl: PagerFragmentImpl?, entitySupport: EntitySupport, mediaUrl: String) {
        // medias からも ANIMATED_GIF/VIDEO を取得
        val medias = AppCache.getComplementedMedias(entitySupport.getId())
        val renderVideoEntity = mediaUrlDispatcher.getRenderVideoEntity(mediaUrl, entitySupport.mediaEntities, medias)
        if (renderVideoEntity != null) {
            logger.dd("Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[$mediaUrl]")
            val expandedURL = renderVideoEntity.expandedURL
            // Picks the highest-bitrate variant. When there is none, the URL is null and
            // openMoviePlayer shows a toast instead of starting the player.
            val variantUrl = renderVideoEntity.getMaxBitrateVariant()?.url
            openMoviePlayer(activity, expandedURL, variantUrl, null)
            // Without this return, the URL check below would also run and could open a second
            // screen.
            return
        }

        // MediaEntitiesからの物ではないためエンティティを作成する（サムネイル不明）
        val entities = convertToRenderEntities(entitySupport)
        checkMediaUrlAndOpen(activity, impl, mediaUrl, entities.first, entities.second)
    }

    /**
     * mediaEntities and videoEntities must be index-aligned, as convertToVideoEntities builds
     * them. The tapped media is found by exact URL equality.
     */
    override fun openMedia(activity: ComponentActivity, mediaUrl: String, mediaEntities: List<RenderMediaEntity>, videoEntities: List<RenderVideoEntity?>) {
        // サムネイルをクリックしたときのメディア一覧（全種類まとめて）からの viewer 起動
        val index = mediaEntities.indexOfFirst { renderMedia -> renderMedia.url == mediaUrl }
        // A URL missing from the list throws, so the caller learns of it instead of the tap being
        // silently ignored.
        if (index == -1) throw IllegalStateException("media url not found[$mediaUrl]")
        logger.dd("index[$index]")
        // Uses the position found in mediaEntities; this is correct only while both lists have
        // matching order and length.
        val videoEntity = videoEntities[index]
        logger.dd("videoEntity: $videoEntity")
        if (videoEntity != null) {
            logger.dd("動画データが存在するので動画プレイヤーで再生する[$mediaUrl]")
            val expandedURL = videoEntity.expandedURL
            val variantUrl = videoEntity.getMaxBitrateVariant()?.url
            openMoviePlayer(activity, expandedURL, variantUrl, null)
        } else {
            // impl is null here, so an EX_BROWSER result or a failed viewer launch goes straight
            // to TkBrowserUtil's external browser.
            checkMediaUrlAndOpen(activity, null, mediaUrl, mediaEntities, videoEntities)
        }
    }

    // サムネイルをクリックしたときのメディア一覧（全種類まとめて）からの viewer 起動
    fun openMedia(fragment: PagerFragmentImpl, entitySupport: EntitySupport, mediaUrl: String) {
        // A fragment without an activity ends the call with no effect.
        val activity = fragment.activity ?: return
        openMedia2(activity, fragment, entitySupport, mediaUrl)
    }

    override fun openMediaOfListData(activity: ComponentActivity, data: ListData, mediaIndex: Int) {
        // Without a fragment, links that would open the tweet screen go to the external browser
        // instead.
        openMediaOfListData(activity, null, data, mediaIndex)
    }

    /**
     * @param mediaIndex index of the media in the tweet
     */
    fun openMediaOfListData(activity: ComponentActivity, impl: PagerFragmentImpl?, data: ListData, mediaIndex: Int) {
        // Data that yields no EntitySupport is ignored silently.
        val entitySupport = FragmentUtil.getEntitySupportFromListData(data) ?: return

        val mediaEntities = mediaUrlDispatcher.getRenderMediaEntities(entitySupport)

        // An index past the end of the rendered media list is ignored.
        if (mediaIndex >= mediaEntities.size) return

        // Only the URL is taken from this list; openMedia2 resolves it again against the tweet's
        // entities.
        val url = mediaEntities[mediaIndex].url
        logger.dd("index[$mediaIndex], url[$url]")

        // 複数ある画像(or動画)をクリックしたときの viewer 起動
        //   対象となる動画プレイヤーもエンティティも存在しないためentitiesは改めて作成する
        openMedia2(activity, impl, entitySupport, url)
    }

    // サムネイルをクリックしたときのメディア一覧（全種類まとめて）からの viewer 起動 [1/2]
    private fun checkMediaUrlAndOpen(activity: ComponentActivity, impl: PagerFragmentImpl?, mediaUrl: String, mediaEntities: List<RenderMediaEntity>?, videoEntities: List<RenderVideoEntity?>?) {
        // Running in the activity's lifecycleScope cancels the check when the activity is
        // destroyed, so no screen is started from a dead activity.
        activity.lifecycleScope.launch {
            logger.dd("動画判定開始[$mediaUrl]")
            // A null check result ends the coroutine without any message to the user.
            val result = mediaUrlDispatcher.checkMediaUrlAsync(activity, mediaUrl) ?: return@launch
            openMediaByCheckResult(activity, impl, result, mediaEntities, videoEntities)
        }
    }

    // サムネイルをクリックしたときのメディア一覧（全種類まとめて）からの viewer 起動 [2/2]
    private fun openMediaByCheckResult(
        activity: Activity,
        impl: PagerFragmentImpl?,
        result: MediaUrlCheckResult,
        mediaEntities: List<RenderMediaEntity>?,
        videoEntities: List<RenderVideoEntity?>?
    ) {
        val url = result.url
        val movieHtml = result.movieHtml
        val movieUrlWithType = result.movieUrlWithType
        val movieUrl = movieUrlWithType.movieUrl
        logger.dd("[$url], movieUrl[$movieUrl], result[$movieUrlWithType]")

        // open movie or image viewer
        when (movieUrlWithType.urlType) {
            // An old official GIF plays in the movie player when a movie URL was resolved;
            // otherwise the original URL goes to the official app or an external browser.
            MediaUrlType.OFFICIAL_OLD_GIF -> {
                if (movieUrl == null) {
                    OfficialAppUtil.openOfficialAppOrExternalBrowser(activity, url)
                } else {
                    openMoviePlayer(activity, url, movieUrl, movieHtml)
                }
            }
            MediaUrlType.MOVIE_INTERNAL_PLAYER -> openMoviePlayer(activity, url, movieUrl, movieHtml)
            MediaUrlType.EX_BROWSER -> openTweetOrExternalBrowser(activity, impl, url)
            // This type only logs here; nothing is opened.
            MediaUrlType.ANIMATED_GIF_OR_VIDEO -> logger.ee("no actions")
            // For these types, a resolved movie URL takes precedence over the image viewer.
            MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.IMAGE, MediaUrlType.UNKNOWN -> {
                if (movieUrl != null) {
                    // 動画内部ブラウザで表示する
                    showInternalClassicBrowser(activity, movieUrl, url)
                } else {
                    // The lists are null only when they were built from a null EntitySupport.
                    if (mediaEntities != null && videoEntities != null) {
                        // ImageViewerを開く（開けなければブラウザで表示する）
                        openImageViewerOrExternalBrowser(activity, impl, url, mediaEntities, videoEntities)
                    } else {
                        Toast.makeText(activity, "cannot get url", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * A null movie URL shows a toast when an activity exists and otherwise does nothing. With a
     * null activity, the title is still extracted but no player starts.
     */
    override fun openMoviePlayer(activity: Activity?, url: String, movieUrl: String?, movieHtml: String?) {
        if (movieUrl == null) {
            if (activity != null) {
                Toast.makeText(activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // The title stays empty when there is no HTML, and a failed extraction falls back to ""
        // when the intent is built.
        var title: String? = ""
        if (movieHtml != null) {
            // HTMLからTITLEを取得
            title = StringUtil.extractMatchString("""<title>(.*?)<""", movieHtml, null)
            if (title != null) {
                title = StringUtil.unescapeHtmlSpecialChars(title)
            }
            logger.d("title[$title]")
        }

        if (activity != null) {
            val actProvider = activity.asMainActivityProvider().activityProvider
            val intent = actProvider.createMoviePlayerActivityIntent(activity, url, movieUrl, title ?: "")
            activity.startActivity(intent)
        }
    }

    /**
     * The internal browser receives both the resolved movie URL and the original link.
     */
    private fun showInternalClassicBrowser(activity: Activity, movieUrl: String, url: String) {
        val actProvider = activity.asMainActivityProvider().activityProvider
        val intent = actProvider.createInternalClassicBrowserIntent(activity, movieUrl, url)
        activity.startActivity(intent)
    }

    // サムネイルをクリックしたときのメディア一覧（全種類まとめて）からの viewer 起動 [1/2]
    private fun openImageViewerOrExternalBrowser(activity: Activity, impl: PagerFragmentImpl?, url: String, mediaEntities: List<RenderMediaEntity>, videoEntities: List<RenderVideoEntity?>) {
        // False means the URL is not a media URL or there is no activity; the tweet or
        // external-browser path then handles it.
        val result = openImageViewer(activity, url, mediaEntities, videoEntities)
        if (!result) {
            openTweetOrExternalBrowser(activity, impl, url)
        }
    }

    /**
     * サムネイルをクリックしたときのメディア一覧（全種類まとめて）からの viewer 起動 [2/2]
     *
     * メディアURLの場合に一覧の ImageViewer を起動する。該当しなければfalse
     */
    private fun openImageViewer(
        activity: Activity?,
        url: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>
    ): Boolean {
        // Non-media URLs are refused before the lists are touched, which lets the caller fall back
        // to a browser.
        if (!mediaUrlDispatcher.isMediaUrl(url)) {
            logger.ww("url is not an image url[$url]")
            return false
        }
        if (activity == null) {
            return false
        }
        // The viewer gets every media URL of the tweet, so the user can page through them starting
        // at the tapped one.
        val mediaUrls = mediaEntities.map { mediaEntity -> mediaEntity.url }

        // ex. mediaUrls ["https://pbs.twimg.com/media/EKNJPZDUEAAnpfk?format=jpg&name=4096x4096"]
        val index = mediaUrls.indexOfFirst { urlIt -> urlIt == url }
        logger.dd("urls[${mediaUrls.joinToString()}], index[$index]")

        // IntentでImageViewer起動
        val actProvider = activity.asMainActivityProvider().activityProvider
        // The full entity lists travel with the URLs, so the viewer can tell which pages are
        // videos by their aligned index.
        val param = ImageViewerMediaParam(mediaUrls.toTypedArray(), url, index, false, mediaEntities, videoEntities)
        val intent = actProvider.createImageViewerActivityIntent(activity, param)
        activity.startActivity(intent)
        return true
    }

    companion object {
        /**
         * With a fragment, a status URL opens the tweet screen under the fragment's tab account, a
         * tl.gd link is shown by the fragment, and anything else goes to the main activity's
         * external browser. Without a fragment, every URL goes to TkBrowserUtil's external
         * browser.
         */
        fun openTweetOrExternalBrowser(activity: Activity, impl: PagerFragmentImpl?, url: String?) {
            if (impl != null) {
                // When the fragment has no fennoRiaActivity, nothing is opened.
                val mainActivity = impl.fennoRiaActivity ?: return

                // ステータスURLの場合はTwitPaneのステータス表示を利用する
                var statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(url)
                // The id is non-null only when the URL is recognised as a status URL; its string
                // form is converted with toLong for the intent.
                if (statusId != null) {
                    // ステータスURL
                    val visibleAccountId = impl.tabAccountId
                    mainActivity.startActivity(mainActivity.activityProvider.createMainActivityIntentForTweet(mainActivity, visibleAccountId, statusId.toLong()))
                    return
                }

                // TwitLonger の場合はアプリ内で取得して表示する
                statusId = StringUtil.extractMatchString("""https?://tl.gd/([^/]+)""", url, null)
                if (statusId != null) {
                    impl.showTwitLongerStatus(url)
                    return
                }

                // This is reached only when the URL is neither a status link nor a tl.gd link.
                mainActivity.openExternalBrowser(url)
            } else {
                TkBrowserUtil.openExternalBrowser(activity, url)
            }
        }
    }
}
