/*
 * Decides whether a post's media opens in the video player or the image viewer, and routes list
 * rows to the right per-platform wrapper. openMediaForImageViewer finds the URL's position in the
 * media list and reads the video list at that same position to choose. openMediaOfListData
 * resolves a row in a fixed order: an entity-backed source first, then a Mastodon status, then a
 * Misskey note, then a plain tweet. The matching wrapper then calls back into openMedia or
 * openMoviePlayer here. Each call builds a new MediaUrlPresenterDelegate, so no viewer state is
 * kept between calls.
 */
package com.fennoria.pf_impl

import androidx.activity.ComponentActivity

import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.db_api.listdata.MkyNotificationListData
import com.fennoria.db_api.listdata.MkyUserReactionListData
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.TweetListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_api.RenderVideoEntity

class MediaUrlPresenterImpl(val mediaUrlDispatcher: MediaUrlDispatcher) : MediaUrlPresenter {
    private val logger = mediaUrlDispatcher.getLogger

    /**
     * Image-viewer entry used by the Mastodon and Misskey wrappers; the fragment, when given, is
     * passed on to the delegate.
     */
    fun openMedia(
        activity: ComponentActivity, impl: PagerFragmentImpl?, mediaUrl: String,
        renderMediaEntities: List<RenderMediaEntity>, displayNames: List<String>?
    ) {
        val delegate = MediaUrlPresenterDelegate(activity, impl, mediaUrlDispatcher)
        // No video entities are supplied on this path, only the media list and the save names.
        delegate.openMedia(mediaUrl, renderMediaEntities, emptyList(), displayNames)
    }

    /**
     * 動画プレイヤーの起動
     */
    override fun openMoviePlayer(activity: ComponentActivity, url: String, url2: String?, thumbUrl: String?, displayName: String?) {
        // The player is started without a pager fragment.
        val delegate = MediaUrlPresenterDelegate(activity, null, mediaUrlDispatcher)
        delegate.openMoviePlayer(url, url2, thumbUrl, displayName)
    }

    override fun openMediaForImageViewer(
        activity: ComponentActivity,
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>,
        videoEntities: List<RenderVideoEntity?>,
        displayNames: List<String>?
    ) {
        // Lookup is by exact URL, so a URL equal to the second entity's url gives index 1; a URL
        // not in the list is treated as a caller error and throws.
        val index = mediaEntities.indexOfFirst { it.url == mediaUrl }
        if (index == -1) {
            throw IllegalStateException("media url not found[${mediaUrl}]")
        }
        logger.dd("index[${index}]")

        // videoEntities must run parallel to mediaEntities; with 3 media and 2 video entries, a
        // match at index 2 throws here.
        if (index >= videoEntities.size) {
            // 該当する動画Entityが存在しない
            logger.dd( "videoEntities が存在しない[${mediaUrl}]")
            throw IllegalStateException("video media entity not found[${mediaUrl}]")
        }

        val videoEntity = videoEntities[index]
        logger.dd("videoEntity: $videoEntity")
        // A null slot means the item at that position is a still image.
        if (videoEntity != null) {
            // 動画データが存在する場合は動画プレイヤーで再生する
            logger.dd( "動画データが存在するので動画プレイヤーで再生する[${mediaUrl}]")
            // displayNames may be null or shorter than the media list; getOrNull then gives a null
            // name instead of throwing.
            val displayName = displayNames?.getOrNull(index)
            // The expanded URL is the main source, and the highest-bitrate variant URL, when
            // present, is passed as the second one; no thumbnail is given.
            openMoviePlayer(activity, videoEntity.expandedURL, videoEntity.maxBitrateVariant?.url, null, displayName)
        } else {
            // 画像ビューアーで開く
            val delegate = MediaUrlPresenterDelegate(activity, null, mediaUrlDispatcher)
            // The full parallel lists are passed so the viewer can page across every item of the
            // post.
            delegate.openMedia(mediaUrl, mediaEntities, videoEntities, displayNames)
        }
    }

    override fun openMediaOfListData(activity: ComponentActivity, data: ListData, index: Int) {
        // Interface entry, used when no pager fragment is at hand.
        openMediaOfListData(activity, impl = null, data = data, index = index)
    }

    fun openMediaOfListData(activity: ComponentActivity, impl: PagerFragmentImpl?, data: ListData, index: Int) {
        // Entity-backed rows win over every type check below, and this branch returns even when
        // the index is out of range, so nothing opens then.
        val support = FragmentUtil.getEntitySupportFromListData(data)
        if (support != null) {
            val entities = mediaUrlDispatcher.getRenderMediaEntities(support)
            if (index < entities.size) {
                val target = entities[index]
                logger.dd("index[${index}], url[${target.url}]")
                // The wrapper receives the selected URL, not the index, and looks the media up
                // again from the entities.
                MediaUrlPresenterTwitterWrapper(this).openMedia2ForTw(activity, impl, support, target.url)
            }
            return
        }

        logger.dd("EntitySupport 以外: type[${data.type}], index[${index}]")
        // Mastodon
        var mstStatus = when(data.type) {
            // A status row uses its own status; a notification row uses the status it carries,
            // which may be null.
            ListData.Type.MST_STATUS -> data.castAs(MstStatusListData::class.java).status
            ListData.Type.MST_NOTIFICATION -> data.castAs(MstNotificationListData::class.java).notification?.status
            else -> null
        }
        // A resolved status ends dispatch here.
        mstStatus?.let {
            MediaUrlPresenterMastodonWrapper(this).openMediaForMastodon(activity, impl, it, index)
            return
        }

        // Misskey
        var note = when(data.type) {
            // Each of the four Misskey row types is unwrapped to its note; a missing favorite,
            // reaction or notification yields null.
            ListData.Type.MKY_NOTE -> data.castAs(MkyNoteListData::class.java).note
            ListData.Type.MKY_FAVORITE -> data.castAs(MkyFavoriteListData::class.java).favorite?.note
            ListData.Type.MKY_USER_REACTION -> data.castAs(MkyUserReactionListData::class.java).userReaction?.note
            ListData.Type.MKY_NOTIFICATION -> data.castAs(MkyNotificationListData::class.java).notification?.note
            else -> null
        }
        note?.let {
            MediaUrlPresenterMisskeyWrapper(this).openMediaForMisskey(activity, impl, it, index)
            return
        }

        // Twitter
        if (data.type == ListData.Type.TWEET) {
            data.castAs(TweetListData::class.java).tweet?.let {
                MediaUrlPresenterTwitterWrapper(this).openMediaForTweetWrap(activity, impl, it, index)
            }
            return
        }
    }


}
