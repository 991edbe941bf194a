/*
 * Sends a tap on a media URL in a timeline item to the right viewer: the image viewer, the movie
 * player, an in-app browser, the official app or an external browser. It handles Twitter-style
 * EntitySupport statuses, TweetWrap, Mastodon statuses and Misskey notes. Each path builds the
 * item's render media entities, picks the target URL by index, and plays it at once if a known
 * video entity matches. Otherwise checkMediaUrlAndOpen asks MediaUrlDispatcher to classify the URL
 * in the activity's lifecycle scope, and openMediaByCheckResult branches on the returned
 * MediaUrlType. The class keeps no mutable state; only the Twitter paths read complemented media
 * from AppCache, keyed by the status id.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import android.app.Activity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.domain.TweetWrap
import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResult
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.shared_core.util.getId
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkBrowserUtil
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Status
import misskey4j.entity.File
import misskey4j.entity.Note
import twitter4j.EntitySupport
import twitter4j.Media

/**
 * Implements MediaUrlPresenter by delegating URL classification and entity building to the
 * injected dispatcher, while keeping all routing decisions in this class.
 */
class MediaUrlPresenterImpl(
    private val mediaUrlDispatcher: MediaUrlDispatcher
) : MediaUrlPresenter {


    /**
     * Read once at construction, so every log line from this presenter goes through the
     * dispatcher's logger.
     */
    private val logger: MyLogger = mediaUrlDispatcher.getLogger

    /**
     * A null entitySupport yields Pair(null, null). Otherwise the video list is derived from the
     * media list, so the media list must be built first; that makes the non-null assertion below
     * hold whenever entitySupport is present.
     */
    private fun convertToRenderEntities(
        entitySupport: EntitySupport?
    ): Pair<List<RenderMediaEntity>?, List<RenderVideoEntity?>?> {
        val renderMediaEntities = entitySupport?.let {
            mediaUrlDispatcher.getRenderMediaEntities(it)
        }
        val renderVideoEntities = entitySupport?.let {
            convertToVideoEntities(it, renderMediaEntities!!)
        }
        return Pair(renderMediaEntities, renderVideoEntities)
    }

    /**
     * Handles an animated GIF without an mp4 URL synchronously and returns; every other URL is
     * classified asynchronously before anything opens, so the UI action happens later on the
     * coroutine.
     */
    private fun checkMediaUrlAndOpen(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        targetMediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>?,
        renderVideoEntities: List<RenderVideoEntity?>?
    ) {
        val targetMediaEntity = renderMediaEntities?.find {
            it.url == targetMediaUrl
        }
        logger.dd("targetMediaEntity[$targetMediaEntity]")
        // For example, an AnimatedGif entity with URL ".../a.gif" opens in the classic browser
        // with that URL as both movie and page URL, while ".../a.mp4" falls through to the async
        // check.
        if (targetMediaEntity?.type == RenderMediaEntity.Type.AnimatedGif && !targetMediaUrl.contains(".mp4")) {
            showInternalClassicBrowser(
                activity,
                targetMediaEntity.url, targetMediaEntity.url
            )
            return
        }
        // Because lifecycleScope is used, the classification is cancelled with the activity and no
        // viewer is started for a destroyed screen.
        activity.lifecycleScope.launch {
            logger.dd("動画判定開始[$targetMediaUrl]")

            ///////////////////////////
            // 指定されたURLのMedia種別を判定する
            val result = mediaUrlDispatcher.checkMediaUrlAsync(activity, targetMediaUrl)?: return@launch
            // Reached only with a non-null check result; a null result from checkMediaUrlAsync
            // ends the coroutine on the previous line with no toast or fallback.
            openMediaByCheckResult(
                activity,
                fennoRiaInterface,
                result,
                renderMediaEntities,
                renderVideoEntities
            )
        }
    }

    /**
     * Produces a list of the same size and order as renderMediaEntities, so position i in both
     * lists describes the same media. The override openMedia relies on this when it looks up a
     * video by index. Video and AnimatedGif entries are resolved against the status media entities
     * plus the cached complemented media; every other type becomes null.
     */
    private fun convertToVideoEntities(
        entitySupport: EntitySupport,
        renderMediaEntities: List<RenderMediaEntity>
    ): List<RenderVideoEntity?> {
        val status = entitySupport
        // The id keys the AppCache lookup of complemented media; a cache miss gives null, and
        // resolution then uses only status.mediaEntities.
        val tweetId = status.getId()

        // キャッシュ済みの補完メディアを取得する
        val videoEntities: Array<Media>? = AppCache.getComplementedMedias(tweetId)

        return renderMediaEntities.mapIndexed { _, renderMediaEntity ->
            when (renderMediaEntity.type) {
                RenderMediaEntity.Type.Video,
                RenderMediaEntity.Type.AnimatedGif -> {
                    mediaUrlDispatcher.getRenderVideoEntity(
                        renderMediaEntity.url,
                        status.mediaEntities,
                        videoEntities
                    )
                }
                else -> {
                    null
                }
            }
        }
    }

    /**
     * Returns false without opening anything when the URL is not confirmed as media or the
     * activity is null, so the caller can fall back. It returns true only after the image viewer
     * activity has been started.
     */
    private fun openImageViewer(
        activity: Activity?,
        targetUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        renderVideoEntities: List<RenderVideoEntity?>,
        urlType: MediaUrlType
    ): Boolean {
        // IMAGE was already decided by the dispatcher, so only MOVIE_INTERNAL_BROWSER and UNKNOWN
        // results pay for the isMediaUrl re-check.
        if (urlType == MediaUrlType.IMAGE) {
            logger.dd("画像ファイルと判定済みなので再チェック不要")
        } else {
            if (!mediaUrlDispatcher.isMediaUrl(targetUrl)) {
                logger.ww("url is not an image url[$targetUrl]")
                return false
            }
        }
        // The activity check comes after the URL check, so a non-media URL reports false even when
        // the activity is present.
        if (activity == null) return false

        val urls = renderMediaEntities.map { it.url }

        // Gives -1 when the target URL is not among the entities; that value is passed to the
        // viewer unchanged.
        val selectedIndex = renderMediaEntities.indexOfFirst {
            it.url == targetUrl
        }

        logger.dd(
            "urls[" + urls.joinToString() +
                    "], index[$selectedIndex]"
        )
        activity.startActivity(
            activity.asMainActivityProvider().activityProvider.createImageViewerActivityIntent(
                activity,
                ImageViewerMediaParam(
                    urls.toTypedArray(),
                    targetUrl,
                    selectedIndex,
                    false,
                    renderMediaEntities,
                    renderVideoEntities
                )
            )
        )
        return true
    }

    /**
     * Tries the image viewer first; on false the URL is passed to openTweetOrExternalBrowser.
     */
    private fun openImageViewerOrExternalBrowser(
        activity: Activity,
        fennoRiaInterface: PagerFragmentImpl?,
        url: String,
        renderMediaEntities: List<RenderMediaEntity>,
        renderVideoEntities: List<RenderVideoEntity?>,
        urlType: MediaUrlType,
    ) {
        val processed = openImageViewer(
            activity,
            url,
            renderMediaEntities,
            renderVideoEntities,
            urlType
        )
        if (!processed) {
            // ツイートまたは外部ブラウザで開く
            openTweetOrExternalBrowser(activity, fennoRiaInterface, url)
        }
    }

    ///////////////////////////////////////////////////////
    // Twitter
    private fun openMedia2(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        entitySupport: EntitySupport,
        targetMediaUrl: String
    ) {
        // Twitter path: the target URL is matched against the status media entities and the cached
        // complemented media first. A match goes straight to the movie player, using the
        // highest-bitrate variant URL, and skips the network classification.
        val status = entitySupport

        // Entities or medias 内の動画URLか
        val tweetId = status.getId()
        val videoEntities: Array<Media>? = AppCache.getComplementedMedias(tweetId)
        val result = mediaUrlDispatcher.getRenderVideoEntity(
            targetMediaUrl,
            status.mediaEntities,
            videoEntities
        )
        // A non-null result means the URL is a known video or GIF entity, so no type check is
        // needed.
        if (result != null) {
            logger.dd("Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[$targetMediaUrl]")
            // 動画プレイヤー
            openMoviePlayer(activity, result.expandedURL, result.maxBitrateVariant?.url, null)
            return
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // Media種別を判定して開く
        val (renderMediaEntities, renderVideoEntities) = convertToRenderEntities(status)
        // Unlike the TweetWrap, Misskey and Mastodon paths, this passes the index-aligned video
        // list, so the image viewer can receive video data for the other entities.
        checkMediaUrlAndOpen(
            activity,
            fennoRiaInterface,
            targetMediaUrl,
            renderMediaEntities,
            renderVideoEntities
        )
    }

    /**
     * Does nothing when the fragment has no activity, for example after it is detached.
     */
    fun openMedia(
        fennoRiaInterface: PagerFragmentImpl,
        entitySupport: EntitySupport,
        url: String
    ) {
        val activity = fennoRiaInterface.activity ?: return
        openMedia2(activity, fennoRiaInterface, entitySupport, url)
    }

    /**
     * Precondition: url must appear in renderMediaEntities, and renderVideoEntities must reach
     * that index; otherwise an IllegalStateException is thrown. For example, with entities [image,
     * video] and videos [null, v], the video URL gives index 1 and plays v, while the image URL
     * gives index 0 and a null entry. The null entry then takes the classification path with no
     * fragment, so browser fallbacks use TkBrowserUtil.
     */
    override fun openMedia(
        activity: ComponentActivity,
        url: String,
        renderMediaEntities: List<RenderMediaEntity>,
        renderVideoEntities: List<RenderVideoEntity?>
    ) {
        // Media URLのindexを引く
        val index = renderMediaEntities.indexOfFirst {
            it.url == url
        }
        check(index != -1) { "media url not found[$url]" }
        logger.dd("index[$index]")
        if (index >= renderVideoEntities.size) {
            logger.dd("videoEntities が存在しない[$url]")
            throw IllegalStateException("video media entity not found[$url]")
        }

        val result = renderVideoEntities[index]
        logger.dd("videoEntity: $result")
        if (result != null) {
            logger.dd("動画データが存在するので動画プレイヤーで再生する[$url]")

            // 動画プレイヤー
            openMoviePlayer(activity, result.expandedURL, result.maxBitrateVariant?.url, null)
        } else {
            // ブラウザで開く
            checkMediaUrlAndOpen(activity, null, url, renderMediaEntities, renderVideoEntities)
        }
    }


    /////////////////////////////////////////////////////////////////////////////////
    // タイムライン上のindexから開く

    fun openMediaOfListData(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        listData: ListData,
        index: Int
    ) {
        // EntitySupport 系

        val entitySupport = FragmentUtil.getEntitySupportFromListData(listData)
        // EntitySupport items are handled here and the method returns, even when the index is out
        // of range and nothing opens.
        if (entitySupport != null) {
            val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntities(entitySupport)
            if (index < renderMediaEntities.size) {
                val targetUrl = renderMediaEntities[index].url
                logger.dd("index[$index], url[$targetUrl]")
                openMedia2(activity, fennoRiaInterface, entitySupport, targetUrl)
            }
            return
        }
        // EntitySupport 系 以外

        logger.dd("EntitySupport 以外: type[${listData.type}], index[$index]")

        // mstStatus
        val mstStatus: Status? = when (listData.type) {
            // Notification items may carry no status; a null status skips the Mastodon handler.
            ListData.Type.MST_STATUS -> {
                // Mastodon
                listData.castAs(MstStatusListData::class.java).status
            }
            ListData.Type.MST_NOTIFICATION -> {
                listData.castAs(MstNotificationListData::class.java).notification?.status
            }
            else -> null
        }
        // The branches below are not else-chained, but each depends on a distinct listData.type,
        // so at most one of the Mastodon, Misskey and tweet handlers runs per call.
        if (mstStatus != null) {
            // Mastodon 有り
            openMediaForMastodon(activity, fennoRiaInterface, mstStatus, index)
        }

        // mkyNote
        val note: Note? = when (listData.type) {
            // Each Misskey variant unwraps its note through a nullable wrapper, so a missing
            // favorite, reaction or notification falls through with a null note.
            ListData.Type.MKY_NOTE -> {
                listData.castAs(MkyNoteListData::class.java).note
            }
            ListData.Type.MKY_FAVORITE -> {
                listData.castAs(MkyFavoriteListData::class.java).favorite?.note
            }
            ListData.Type.MKY_USER_REACTION -> {
                listData.castAs(MkyUserReactionListData::class.java).userReaction?.note
            }
            ListData.Type.MKY_NOTIFICATION -> {
                listData.castAs(MkyNotificationListData::class.java).notification?.note
            }
            else -> null
        }
        if (note != null) {
            // Misskey 有り
            openMediaForMisskey(activity, fennoRiaInterface, note, index)
        }

        // TWEET items are opened through the TweetWrap path, which matches videos only against the
        // wrapped medias.
        if (listData.type == ListData.Type.TWEET) {
            val status = listData.castAs(TweetListData::class.java).tweet
            if (status != null) {
                openMediaForTweetWrap(activity, fennoRiaInterface, status, index)
            }
        }
    }

    /////////////////////////////////////////////////

    fun openMediaForTweetWrap(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        tweetWrap: TweetWrap,
        index: Int
    ) {
        // An index at or past the entity count is ignored silently.
        val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweetWrap)
        if (index < renderMediaEntities.size) {
            val targetEntity = renderMediaEntities[index]
            logger.dd("index[$index], target[$targetEntity]")
            openMedia2ForTweetWrap(
                activity,
                fennoRiaInterface,
                targetEntity.url,
                renderMediaEntities,
                tweetWrap.medias
            )
        }
    }

    /**
     * The video lookup passes no media entities array, only tweetWrap.medias, so a URL known only
     * through entities is left to classification. That fallback passes an empty video list, so the
     * image viewer gets no video data for this tweet.
     */
    private fun openMedia2ForTweetWrap(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        targetMediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        medias: List<Media>?
    ) {
        // Entities or medias 内の動画URLか
        val videoEntityWithUrl = mediaUrlDispatcher.getRenderVideoEntity(
            targetMediaUrl,
            null,
            medias?.toTypedArray()
        )
        if (videoEntityWithUrl != null) {
            logger.dd("Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[$targetMediaUrl]")
            // 動画プレイヤー
            openMoviePlayer(
                activity,
                videoEntityWithUrl.expandedURL,
                videoEntityWithUrl.maxBitrateVariant?.url,
                null
            )
            return
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // Media種別を判定して開く
        checkMediaUrlAndOpen(
            activity,
            fennoRiaInterface,
            targetMediaUrl,
            renderMediaEntities,
            listOf()
        )
    }


    /////////////////////////////////////////////////////////////////////////////////
    // Misskey

    fun openMediaForMisskey(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        mkyNote: Note,
        index: Int
    ) {
        val renderMediaEntities = mediaUrlDispatcher.getRenderMediaEntitiesFromMkyNote(mkyNote)
        // The indices check also rejects negative values, whereas the tweet and Mastodon paths
        // only compare against size.
        if (index in renderMediaEntities.indices) {
            val target = renderMediaEntities[index]
            logger.dd("index[$index], target[$target]")
            openMedia2ForMisskey(
                activity,
                fennoRiaInterface,
                target.url,
                renderMediaEntities,
                mkyNote.files
            )
        }
    }

    /**
     * Misskey URLs always go through async classification, with an empty video list; the note's
     * files are not consulted here.
     */
    private fun openMedia2ForMisskey(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        targetMediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        mkyMedias: List<File>
    ) {
        checkMediaUrlAndOpen(
            activity,
            fennoRiaInterface,
            targetMediaUrl,
            renderMediaEntities,
            listOf()
        )
    }


    /////////////////////////////////////////////////////////////////////////////////
    // Mastodon

    fun openMediaForMastodon(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        mstStatus: Status,
        index: Int
    ) {
        val renderMediaEntities =
            mediaUrlDispatcher.getRenderMediaEntitiesFromMstStatus(mstStatus)
        if (index < renderMediaEntities.size) {
            val targetEntity = renderMediaEntities[index]
            logger.dd("index[$index], target[$targetEntity]")
            openMedia2ForMastodon(
                activity,
                fennoRiaInterface,
                targetEntity.url,
                renderMediaEntities,
                mstStatus.mediaAttachments
            )
        }
    }

    /**
     * Mastodon URLs are likewise always classified asynchronously, with an empty video list.
     */
    private fun openMedia2ForMastodon(
        activity: ComponentActivity,
        fennoRiaInterface: PagerFragmentImpl?,
        targetMediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>,
        mstMedias: List<MediaAttachment>
    ) {
        checkMediaUrlAndOpen(
            activity,
            fennoRiaInterface,
            targetMediaUrl,
            renderMediaEntities,
            listOf()
        )
    }


    /**
     * Interface entry point with no fragment, so URL fallbacks open through TkBrowserUtil instead
     * of the fragment's activity.
     */
    override fun openMediaOfListData(activity: ComponentActivity, listData: ListData, index: Int) {
        openMediaOfListData(activity, null, listData, index)
    }

    companion object {

        /**
         * With a fragment, the checks run in order: a status URL opens the tweet detail, then a
         * tl.gd URL opens TwitLonger, and anything else opens the external browser of the
         * fragment's activity. Without a fragment, the URL is always handed to TkBrowserUtil.
         */
        fun openTweetOrExternalBrowser(
            activity: Activity,
            fennoRiaInterface: PagerFragmentImpl?,
            url: String?
        ) {
            if (fennoRiaInterface != null) {
                // Nothing opens when the fragment has no fennoRiaActivity.
                val fennoRiaActivity = fennoRiaInterface.fennoRiaActivity ?: return
                val statusId =
                    TwitterUrlUtil.extractStatusIdFromStatusUrl(url)
                // When the account cannot fetch tweets, a status URL falls through to the
                // TwitLonger check and then to the external browser.
                if (statusId != null) {
                    // ステータスIDが抜けたので表示できる
                    if (fennoRiaActivity.viewModel.isSearchEditionOrUserTimelineRestricted()) {
                        // ツイートの取得ができない場合
                        // fall-through
                    } else {
                        // ツイート詳細を表示
                        LaunchTwMainActivityPresenter(fennoRiaActivity, fennoRiaInterface.tabAccountId).showStatus(statusId.toLong())
                        // Returns so the browser fallback below does not also open the URL.
                        return
                    }
                }

                // https://tl.gd/{postid} の場合は TwitLonger として表示する
                val extractTwitLongerPostId =
                    StringUtil.extractMatchString("https?://tl.gd/([^/]+)", url)
                if (extractTwitLongerPostId != null) {
                    fennoRiaInterface.showTwitLongerStatus(url)
                    return
                }

                // 外部ブラウザで開く
                fennoRiaActivity.openExternalBrowser(url)
            } else {
                TkBrowserUtil.openExternalBrowser(activity, url)
            }
        }
    }

    /**
     * Branches on the dispatcher's URL type. Both entity lists are needed only for the image
     * viewer fallback; every other branch uses just the URL, the movie URL and the iframe HTML.
     */
    private fun openMediaByCheckResult(
        activity: Activity,
        fennoRiaInterface: PagerFragmentImpl?,
        result: MediaUrlCheckResult,
        renderMediaEntities: List<RenderMediaEntity>?,
        renderVideoEntities: List<RenderVideoEntity?>?
    ) {
        // 判定処理（URLタイプごとに処理を変える）
        val url = result.url
        val iframeHtml = result.movieHtml
        val movieUrlWithType = result.movieUrlWithType
        val movieUrl = movieUrlWithType.movieUrl

        logger.dd("[$url], movieUrl[$movieUrl], result[$movieUrlWithType]")
        when (movieUrlWithType.urlType) {
            // A movie URL from the check opens the classic browser with the movie and page URLs.
            // Without one, the image viewer is tried when both lists exist, and the URL goes to
            // the browser if that fails.
            MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.IMAGE, MediaUrlType.UNKNOWN -> {
                if (movieUrl != null) {
                    showInternalClassicBrowser(activity, movieUrl, url)
                } else {
                    if (renderMediaEntities != null && renderVideoEntities != null) {
                        openImageViewerOrExternalBrowser(
                            activity,
                            fennoRiaInterface,
                            url,
                            renderMediaEntities,
                            renderVideoEntities,
                            movieUrlWithType.urlType
                        )
                    } else {
                        Toast.makeText(activity, "cannot get url", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // A null movie URL here ends in a toast inside openMoviePlayer rather than a browser
            // fallback.
            MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                // 動画プレイヤー
                openMoviePlayer(activity, url, movieUrl, iframeHtml)
            }
            // This type opens nothing; only an error is logged.
            MediaUrlType.ANIMATED_GIF_OR_VIDEO -> {
                // 処理なし
                logger.ee("no actions")
            }
            // Plays in the movie player when a movie URL was found; otherwise the URL goes to
            // OfficialAppUtil.openOfficialAppOrExternalBrowser.
            MediaUrlType.OFFICIAL_OLD_GIF -> {
                // 動画URLがあれば動画プレイヤーで再生する
                if (movieUrl != null) {
                    openMoviePlayer(
                        activity,
                        url,
                        movieUrl,
                        iframeHtml
                    )
                } else {
                    OfficialAppUtil.openOfficialAppOrExternalBrowser(activity, url)
                }
            }
            // With a fragment, a status or TwitLonger URL can still open in-app rather than in the
            // browser.
            MediaUrlType.EX_BROWSER -> {
                // 外部ブラウザで開く
                openTweetOrExternalBrowser(activity, fennoRiaInterface, url)
            }
        }
    }


    /**
     * The activity must be convertible with asMainActivityProvider, which supplies the intent; the
     * same holds for the image viewer and movie player.
     */
    private fun showInternalClassicBrowser(
        activity: Activity,
        movieUrl: String,
        url: String
    ) {
        activity.startActivity(
            activity.asMainActivityProvider().activityProvider.createInternalClassicBrowserIntent(
                activity, movieUrl, url
            )
        )
    }

    /**
     * A null movieUrl shows a toast, or nothing when the activity is null, and never starts the
     * player. The title comes from iframeHtml when present. For example, "<title>Cats &amp;
     * Dogs</title>" yields "Cats &amp; Dogs", which is then unescaped. No match leaves null, and
     * the player receives "".
     */
    override fun openMoviePlayer(
        activity: Activity?,
        targetUrl: String,
        movieUrl: String?,
        iframeHtml: String?
    ) {
        if (movieUrl == null) {
            if (activity != null) {
                Toast.makeText(activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // 動画タイトルを取得
        var movieTitle: String? = ""
        if (iframeHtml != null) {
            movieTitle =
                StringUtil.extractMatchString("<title>(.*?)<", iframeHtml)
            if (movieTitle != null) {
                movieTitle = StringUtil.unescapeHtmlSpecialChars(movieTitle)
            }
            logger.d("title[$movieTitle]")
        }
        // The title is parsed before this check, so a null activity simply drops the result
        // without launching.
        if (activity == null) return

        activity.startActivity(
            activity.asMainActivityProvider().activityProvider.createMoviePlayerActivityIntent(
                activity, targetUrl, movieUrl, movieTitle ?: ""
            )
        )
    }
}
