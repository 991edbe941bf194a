/*
 * Adapts Bluesky feed posts to the shared media presenter, deriving save-file display names from
 * each post before delegating. Opening media builds one name per media entity by position. Opening
 * a video first extracts the post's video view. If there is none, it logs an error and shows a
 * message instead of starting the player.
 */
package com.fennoria.pf_bsky

import androidx.activity.ComponentActivity
import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.core_bsky.BsRenderMediaUtil
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_api.RenderMediaEntity
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class MediaUrlPresenterBlueskyWrapper(
    private val mediaUrlPresenter: MediaUrlPresenterImpl,
) {
    fun openMediaForBluesky(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl?,
        mediaUrl: String,
        mediaEntities: List<RenderMediaEntity>,
        status: FeedDefsFeedViewPost
    ) {
        // Builds one name per entity, matched by position: three entities give names for indices
        // 0, 1 and 2, and an empty list gives no names.
        val displayNameList = (0 until mediaEntities.size).map { index ->
            SaveFileDisplayNameProvider.createDisplayNameOfPost(status, index)
        }

        mediaUrlPresenter.openMedia(activity, fragment, mediaUrl, mediaEntities, displayNameList)
    }

    fun openVideoForBluesky(
        activity: ComponentActivity,
        fragment: PagerFragmentImpl,
        status: FeedDefsFeedViewPost,
    ) {
        val log = fragment.logger
        val videoView = BsRenderMediaUtil.collectVideoView(status)
        if (videoView == null) {
            log.ee("videoView is null")
            fragment.pagerFragmentViewModel.showSnackbarOrToast("Video URL not found")
            return
        }
        val displayName = SaveFileDisplayNameProvider.createDisplayNameOfPost(status, 0)
        mediaUrlPresenter.openMoviePlayer(activity, videoView.playlist, videoView.playlist, null, displayName)
    }
}
