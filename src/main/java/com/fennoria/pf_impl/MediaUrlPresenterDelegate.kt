/*
 * Sends a tapped media URL to the screen that can show it: the image viewer, the internal movie
 * player, the internal classic browser, the official app, the internal status screen or an
 * external browser. openMedia first decides from the RenderMediaEntity whose URL matches, for
 * animated GIFs without ".mp4", APNGs and videos. Any other URL is checked by MediaUrlDispatcher
 * in a coroutine on the activity's lifecycleScope, and the urlType of the result picks the route.
 * When the image viewer rejects a URL, openTweetOrExternalBrowser takes over, and it acts
 * differently with and without a fragment. Screens are opened with intents from the activity's
 * provider.
 */
package com.fennoria.pf_impl

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.core_tw.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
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

class MediaUrlPresenterDelegate(
    private val activity: ComponentActivity,
    private val fragment: PagerFragmentImpl?,
    private val mediaUrlDispatcher: MediaUrlDispatcher
) {
    private val logger = mediaUrlDispatcher.getLogger

    private fun openImageViewer(
        url: String?,
        mediaEntities: List<RenderMediaEntity>,
        renderVideoEntityList: List<RenderVideoEntity>?,
        mediaAltTextList: List<String>?,
        urlType: MediaUrlType
    ): Boolean {
        // IMAGE skips the check. Every other type must pass isMediaUrl, otherwise this returns
        // false so the caller can fall back.
        if (urlType == MediaUrlType.IMAGE) {
            // 文脈上画像ファイルと判定済みなので再チェック不要
            logger.dd("画像ファイルと判定済みなので再チェック不要")
        } else {
            // 非対応ファイルは処理しない
            if (!mediaUrlDispatcher.isMediaUrl(url)) {
                logger.ww("url is not an image url[${url}]")
                return false
            }
        }

        // この中で URL 指定した画像を表示する
        val mediaEntityUrlList = mediaEntities.map { it.url }.toTypedArray()
        // The index is -1 when the URL is not among the entities, and it is passed to the viewer
        // unchanged.
        val index = mediaEntities.indexOfFirst { it.url == url }

        logger.dd("urls[${mediaEntityUrlList.joinToString()}], index[$index]")
        val viewer = activity.asMainActivityProvider().getActivityProvider().createImageViewerActivityIntent(
            activity,
            ImageViewerMediaParam(
                mediaEntityUrlList,
                url,
                index,
                false,
                mediaEntities,
                renderVideoEntityList,
                mediaAltTextList,
            )
        )
        activity.startActivity(viewer)
        return true
    }

    private fun openImageViewerOrExternalBrowser(
        url: String?,
        mediaEntities: List<RenderMediaEntity>,
        renderVideoEntityList: List<RenderVideoEntity>,
        mediaAltTextList: List<String>?,
        urlType: MediaUrlType
    ) {
        val result = openImageViewer(url, mediaEntities, renderVideoEntityList, mediaAltTextList, urlType)
        if (!result) {
            // 画像ではなかった場合はツイートへ戻って Web アプリで再表示してみる
            openTweetOrExternalBrowser(url)
        }
    }

    private fun openMediaByCheckResult(
        result: MediaUrlCheckResult,
        mediaEntities: List<RenderMediaEntity>?,
        renderVideoEntityList: List<RenderVideoEntity>?,
        mediaAltTextList: List<String>?
    ) {
        val url = result.url
        val movieHtml = result.movieHtml
        val unwrapUrlWithType = result.movieUrlWithType
        val movieUrl = unwrapUrlWithType.movieUrl
        logger.dd("[${url}], movieUrl[$movieUrl], result[$unwrapUrlWithType]")

        when (unwrapUrlWithType.urlType) {
            // Alt text is taken by the URL's position among the entities. For example, a URL
            // matching the second entity gives index 1 and so mediaAltTextList[1]. Null entities
            // or no match give -1, and elementAtOrNull then returns null.
            MediaUrlType.MOVIE_INTERNAL_PLAYER -> openMoviePlayer(url, movieUrl, movieHtml, mediaAltTextList?.elementAtOrNull(mediaEntities?.indexOfFirst { it.url == url } ?: -1))
            MediaUrlType.OFFICIAL_OLD_GIF -> {
                if (movieUrl == null) {
                    // 動画ではない場合は公式アプリでツイートを表示
                    OfficialAppUtil.openOfficialAppOrExternalBrowser(activity, url)
                } else {
                    openMoviePlayer(url, movieUrl, movieHtml, mediaAltTextList?.elementAtOrNull(mediaEntities?.indexOfFirst { it.url == url } ?: -1))
                }
            }
            // If a movie URL was found, it opens in the classic browser. Otherwise the image
            // viewer is used, which needs both lists; if either list is missing, only a toast is
            // shown.
            MediaUrlType.MOVIE_INTERNAL_BROWSER,MediaUrlType.IMAGE,MediaUrlType.GIF,MediaUrlType.APNG,MediaUrlType.UNKNOWN -> if (movieUrl != null) {
                showInternalClassicBrowser(movieUrl, url)
            } else {
                if (mediaEntities != null && renderVideoEntityList != null) {
                    openImageViewerOrExternalBrowser(url, mediaEntities, renderVideoEntityList, mediaAltTextList, unwrapUrlWithType.urlType)
                } else {
                    Toast.makeText(activity, "cannot get url", Toast.LENGTH_SHORT).show()
                }
            }
            MediaUrlType.EX_BROWSER -> openTweetOrExternalBrowser(url)
            // Logs an error and opens nothing.
            MediaUrlType.ANIMATED_GIF_OR_VIDEO -> {
                logger.ee("no actions")
            }
        }
    }

    private fun showInternalClassicBrowser(movieUrl: String, url: String) {
        val intent = activity.asMainActivityProvider().getActivityProvider().createInternalClassicBrowserIntent(activity, movieUrl, url)
        activity.startActivity(intent)
    }

    fun openMedia(
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>?,
        renderVideoEntityList: List<RenderVideoEntity>?,
        mediaAltTextList: List<String>?
    ) {
        // Null when mediaEntities is null or has no matching URL, which leads to the asynchronous
        // check below.
        val targetMediaEntity = mediaEntities?.firstOrNull { it.url == mediaUrl }
        logger.dd("targetMediaEntity[$targetMediaEntity]")

        // A non-null targetMediaEntity means mediaEntities was non-null, so the !! operators hold.
        // An AnimatedGif whose URL contains ".mp4" skips these branches and goes to the
        // asynchronous check. The urlType passed is not IMAGE, so isMediaUrl still runs, and if it
        // fails nothing opens and only a warning is logged.
        if (targetMediaEntity?.type == RenderMediaEntity.Type.AnimatedGif && !mediaUrl.contains(".mp4")) {
            // アニメーションGIFで mp4 URLがない場合はアニメーションGIF表示(画像ビューア)に切り替え
            openImageViewer(targetMediaEntity.url, mediaEntities!!, emptyList(), mediaAltTextList, MediaUrlType.ANIMATED_GIF_OR_VIDEO)
        } else if (targetMediaEntity?.type == RenderMediaEntity.Type.APNG) {
            // APNGはそのまま画像ビューアに渡す
            openImageViewer(targetMediaEntity.url, mediaEntities!!, emptyList(), mediaAltTextList, MediaUrlType.ANIMATED_GIF_OR_VIDEO)
        } else if (targetMediaEntity?.type == RenderMediaEntity.Type.Video) {
            // 動画はそのまま内部プレイヤーへ
            val targetIndex = mediaEntities!!.indexOfFirst { it.url == mediaUrl }
            // mediaUrl is used as both the page URL and the movie URL, and with no HTML the title
            // stays empty.
            openMoviePlayer(mediaUrl, mediaUrl, null, mediaAltTextList?.elementAtOrNull(targetIndex))
        } else {
            // Because the coroutine runs on the activity's lifecycleScope, the check is cancelled
            // with the activity. A null result ends it silently.
            activity.lifecycleScope.launch {
                logger.dd("動画判定開始[$mediaUrl]")
                val result = mediaUrlDispatcher.checkMediaUrlAsync(activity, mediaUrl)
                    ?: return@launch
                openMediaByCheckResult(result, mediaEntities, renderVideoEntityList, mediaAltTextList)
            }
        }
    }

    fun openMoviePlayer(
        url: String,
        movieUrl: String?,
        movieHtml: String?,
        altText: String?
    ) {
        // Without a movie URL, only a toast is shown.
        if (movieUrl == null) {
            Toast.makeText(activity, "Cannot get Movie URL", Toast.LENGTH_SHORT).show()
            return
        }

        var title = ""

        // タイトル
        movieHtml?.let { html ->
            title = StringUtil.extractMatchString("<title>(.*?)<", html, null)?.let { StringUtil.unescapeHtmlSpecialChars(it) } ?: ""
            logger.d("title[$title]")
        }

        // 内蔵プレイヤーで表示
        val viewer = activity.asMainActivityProvider().getActivityProvider().createMoviePlayerActivityIntent(activity, url, movieUrl, title, altText)
        activity.startActivity(viewer)
    }

    fun openTweetOrExternalBrowser(urlWithStatusId: String?) {
        if (fragment == null) {
            // メインから通常アプリのようにリンクを開く
            TkBrowserUtil.openExternalBrowser(activity, urlWithStatusId)
        } else {
            // 画像ではなかった場合はツイート(urlWithStatusId)へ戻って Web アプリで再表示してみる
            val fennoRiaActivity = fragment.fennoRiaActivity ?: return
            val statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(urlWithStatusId)
            // The internal status screen is used only when a status id is extracted and the view
            // model reports no restriction; otherwise the link opens in an external browser.
            if (statusId != null && !fennoRiaActivity.viewModel.isSearchEditionOrUserTimelineRestricted()) {
                // 内部ツイート画面を表示
                LaunchTwMainActivityPresenter(fennoRiaActivity, fragment.tabAccountId).showStatus(statusId.toLong())
            } else {
                fennoRiaActivity.apply {
                    // メインから外部ブラウザでリンクを開く
                    openExternalBrowser(urlWithStatusId)
                }
            }
        }
    }
}
