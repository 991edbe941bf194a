/*
 * Loads the accounts that reposted a timeline post and lists them in a selectable dialog.
 * showRepostUsers runs in the fragment's lifecycle scope and wraps the fetch in a progress dialog
 * and the network-loading helper. With no reposters it shows a message; otherwise it opens the
 * list. Choosing a user opens that user's timeline, and the side icon starts a search around posts
 * for that user.
 */
package com.fennoria.pf_bsky.timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.presenter.ShowUserWrapsDialogPresenter
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.repository.BsGetRepostUsersRepository
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

class ShowBsRepostUsersPresenter(
    private val f: BsTimelineFragment,
) {
    private val logger = f.logger
    /**
     * Fetches one page of at most 100 reposters, starting with no cursor. The returned cursor is
     * only logged, so later pages are never requested. The !! throws when the post URI is null.
     */
    private suspend fun getRepostUsers(
        accountId: AccountIdWIN,
        postView: FeedDefsPostView
    ): List<ActorDefsProfileView> {
        logger.dd { "start" }
        val repository = BsGetRepostUsersRepository(accountId, logger)
        val response = repository.loadAsync(postView.uri!!, 100, null)
        logger.dd { "result[" + response.repostedBy.size + "], nextCursor[" + response.cursor + "]" }
        return response.repostedBy
    }

    fun showRepostUsers(status: FeedDefsFeedViewPost) {
        f.lifecycleScope.launch {
            // Returns without doing anything when no context is available.
            val context = f.safeGetContext() ?: return@launch

            try {
                val pagerFragmentViewModel = f.pagerFragmentViewModel
                val result = pagerFragmentViewModel.progressDialog("Loading users...") {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        getRepostUsers(f.tabAccountIdWIN, status.post)
                    }
                }

                logger.dd { "done, start after logic" }

                // Lets other coroutines run and throws if this job was cancelled before any UI is
                // shown.
                yield()

                if (result.isEmpty()) {
                    f.pagerFragmentViewModel.showSnackbarOrToast(R.string.no_reposted_users)
                    return@launch
                }

                ShowUserWrapsDialogPresenter(context).apply {
                    val rightSubMenuIconOption = ScreenNameSelectDialogAdapter.RightSubMenuIconOption(
                        TPIcons.searchAroundTweets
                    ) {
                        logger.dd { "search around posts: @${it.fullAcct}" }
                        // Matches the tapped entry back to the loaded profile by comparing its DID
                        // with the entry's userId. If nothing matches, no search starts.
                        result.firstOrNull { u -> u.did == it.userId }?.let { user ->
                            SearchAroundPostsPresenter(f).startSearch(user.toUserBasic, status)
                        }
                    }
                    // Each profile is converted to a user wrap for display. A selection opens the
                    // user timeline, with the screen name paired with the bsky_social instance
                    // name.
                    showDialog(
                        result.map { it.toUserWrap },
                        R.string.menu_show_rp_users,
                        IconWithColor(TPIcons.taiLiked.icon, FuncColor.view),
                        rightSubMenuIconOption,
                    ) { userWrap ->
                        LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                            .showUserTimeline(
                                userWrap.id,
                                ScreenNameWIN.of(userWrap.screenName, InstanceName.bsky_social.rawValue),
                                true
                            )
                    }
                }

            } catch (e: Throwable) {
                // Covers failures from loading and from building the dialog. The dialog's click
                // callbacks run later, outside this try.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
