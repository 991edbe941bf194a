/*
 * Chooses between the video player and the image viewer for a tweet's media. For entity-backed
 * tweets, it looks the URL up among the tweet's media entities plus the complemented medias cached
 * in AppCache under the tweet id. A hit goes to the player with a single display name. A miss
 * builds parallel media and video lists plus a name for each item, then opens the image viewer
 * through the delegate. The TweetWrap path checks only the wrap's medias and passes neither a
 * video list nor names. The constructor casts its argument to MediaUrlPresenterImpl, so any other
 * implementation throws ClassCastException at construction.
 */
package com.fennoria.pf_tw

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment

import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.core.AppCache
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntities
import com.fennoria.core_tw.mediaurldispatcher.getRenderMediaEntitiesFromTweet
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.pf_core.MediaUrlPresenterDelegate
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.core_tw.util.getId
import com.fennoria.domain.TweetWrap
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity

import twitter4j.EntitySupport
import twitter4j.Media
import twitter4j.Status

import java.util.Date

/**
 * Entity-backed tweets go through openMedia2ForTw, and TweetWrap-based ones go through
 * openMediaForTweetWrap.
 */
class MediaUrlPresenterTwitterWrapper(mediaUrlPresenter0: MediaUrlPresenter) {
    // Like the fediverse wrappers: only MediaUrlPresenterImpl is expected here.
    private val mediaUrlPresenter = mediaUrlPresenter0 as MediaUrlPresenterImpl
    /**
     * The same dispatcher the presenter uses.
     */
    private val mediaUrlDispatcher = mediaUrlPresenter.mediaUrlDispatcher
    private val logger = mediaUrlDispatcher.getLogger

    /**
     * The pair is aligned by position; media of [photo, video, gif] gives video slots [null,
     * lookup, lookup], and a lookup itself may return null.
     */
    fun convertToRenderEntities(support: EntitySupport): Pair<List<RenderMediaEntity>, List<RenderVideoEntity?>> {
        val mediaEntities = mediaUrlDispatcher.getRenderMediaEntities(support)
        return Pair(mediaEntities, convertToVideoEntities(support, mediaEntities))
    }

    private fun convertToVideoEntities(
        support: EntitySupport,
        mediaEntities: List<RenderMediaEntity>
    ): List<RenderVideoEntity?> {
        // Fetched once per call and shared by every entity's lookup.
        val complementedMedias = AppCache.getComplementedMedias(support.getId())
        return mediaEntities.map { entity ->
            when (entity.type) {
                // Animated GIFs and videos both get a video lookup; every other type maps to null.
                RenderMediaEntity.Type.AnimatedGif,
                RenderMediaEntity.Type.Video -> {
                    // 動画
                    mediaUrlDispatcher.getRenderVideoEntity(entity.url, support.mediaEntities, complementedMedias)
                }
                else -> null
            }
        }
    }

    /**
     * The lookup passes no entity array, only the wrap's medias, which may be null.
     */
    private fun openMedia2ForTweetWrap(
        activity: ComponentActivity, impl: PagerFragmentImpl?, mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>, medias: List<Media>?
    ) {
        // medias に動画があれば動画プレイヤーで開く
        val videoEntity = mediaUrlDispatcher.getRenderVideoEntity(mediaUrl, null, medias?.toTypedArray())
        // A non-null result means the URL matched a video or GIF among the medias.
        if (videoEntity != null) {
            // このメディア画像ファイルは media にも存在するため、動画の場合もある
            logger.dd( "Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[${mediaUrl}]")
            // No display name is available on this path, so saved files get none.
            mediaUrlPresenter.openMoviePlayer(activity, videoEntity.expandedURL, videoEntity.maxBitrateVariant?.url, null, null)
        } else {
            // 画像ビューアーで開く
            val displayNames = null
            // The viewer gets an empty video list and null names.
            val delegate = MediaUrlPresenterDelegate(activity, impl, mediaUrlPresenter.mediaUrlDispatcher)
            delegate.openMedia(mediaUrl, mediaEntities, emptyList(), displayNames)
        }
    }

    /**
     * Both the entity media and the cached complemented medias are searched for a video matching
     * the URL.
     */
    fun openMedia2ForTw(activity: ComponentActivity, impl: PagerFragmentImpl?, entitySupport: EntitySupport, mediaUrl: String) {
        // キャッシュ済みの補完メディアを取得する
        val complementedMedias = AppCache.getComplementedMedias(entitySupport.getId())

        // Entitiesから動画エンティティを取得してそれを使う
        val videoEntity = mediaUrlDispatcher.getRenderVideoEntity(
            mediaUrl,
            entitySupport.mediaEntities,
            complementedMedias
        )
        // A match opens the player; otherwise every item opens in the image viewer.
        if (videoEntity != null) {
            // このメディア画像ファイルは media にも存在するため、動画の場合もある
            logger.dd( "Mediaとしてメニュー登録してたけど Entities or medias にも存在するので animated_gif/video の判定をする[${mediaUrl}]")

            // 保存ファイル名用(作者名+日付+連番)
            val index = entitySupport.mediaEntities.indexOfFirst { it.mediaURLHttps == mediaUrl }
            val status = entitySupport as? Status
            // The index is -1 when no entity's mediaURLHttps equals the URL, for example when the
            // video was found only among complemented medias, and that -1 is passed on as the
            // sequence number; a non-Status source uses the current time and a null screen name.
            val displayName = SaveFileDisplayNameProvider.createDisplayName(
                status?.createdAt ?: Date(), status?.user?.screenName, index
            )
            // The primary source is the expanded URL, with the highest-bitrate variant as the
            // second one.
            mediaUrlPresenter.openMoviePlayer(activity, videoEntity.expandedURL, videoEntity.maxBitrateVariant?.url, null, displayName)
        } else {
            // 画像ビューアーを開く
            // 動画URLを渡す
            val (mediaEntities, videoEntities) = convertToRenderEntities(entitySupport)

            // 保存ファイル名用に配列(作者名+日付+連番)
            val displayNames = mediaEntities.indices.map { i ->
                val status = entitySupport as? Status
                // Names use positions 0..n-1 so they line up with mediaEntities.
                SaveFileDisplayNameProvider.createDisplayName(
                    status?.createdAt ?: Date(), status?.user?.screenName, i
                )
            }

            // 画像ビューアーを開く
            val delegate = MediaUrlPresenterDelegate(activity, impl, mediaUrlPresenter.mediaUrlDispatcher)
            // The video list goes along so the viewer can still tell which pages are videos.
            delegate.openMedia(mediaUrl, mediaEntities, videoEntities, displayNames)
        }
    }

    /**
     * Opens the index-th media of a tweet or user row (in the order the row shows them).
     */
    fun openMediaForTw(activity: ComponentActivity, fragment: Fragment?, data: ListData, index: Int) {
        // Rows without entity support, and indexes out of range in either direction, return
        // silently.
        val entitySupport = TwFragmentUtil.getEntitySupportFromListData(data) ?: return
        val target = mediaUrlDispatcher.getRenderMediaEntities(entitySupport).getOrNull(index) ?: return
        logger.dd("index[${index}], target[${target}]")
        // A fragment that is not a PagerFragmentImpl is passed as null.
        openMedia2ForTw(activity, fragment as? PagerFragmentImpl, entitySupport, target.url)
    }

    @Suppress("unused")
    fun openMediaForTw(fragment: PagerFragmentImpl, entitySupport: EntitySupport, mediaUrl: String) {
        // A fragment with no activity is skipped.
        val activity = fragment.activity ?: return
        openMedia2ForTw(activity, fragment, entitySupport, mediaUrl)
    }

    fun openMediaForTweetWrap(activity: ComponentActivity, impl: PagerFragmentImpl?, tweetWrap: TweetWrap, index: Int) {
        val target = mediaUrlDispatcher.getRenderMediaEntitiesFromTweet(tweetWrap)
        // An index past the end opens nothing.
        if (index < target.size) {
            val targetMedia = target[index]
            logger.dd("index[${index}], target[${targetMedia}]")

            // The wrap's medias may be null, in which case only the image viewer can result.
            openMedia2ForTweetWrap(activity, impl, targetMedia.url, target, tweetWrap.medias)
        }
    }
}
