/*
 * Forwards pin and unpin actions on a timeline post to the fragment's view model inside a
 * coroutine, then fires unreadCountUpdated. Both actions are refused while the pager view model
 * reports a running job.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsPinPresenter(private val f: BsTimelineFragment) {

    val logger: MyLogger by lazy { f.logger }
    val viewModel: BsTimelineFragmentViewModel = f.viewModel

    fun pinPost(status: FeedDefsFeedViewPost) {
        // When a job is already running, showToastIfCurrentJobRunning returns true and the pin
        // request is dropped, so no view-model call is launched.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            viewModel.pinPost(status)
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun unpinPost(status: FeedDefsFeedViewPost) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            viewModel.unpinPost(status)
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
