/*
 * Loads the accounts that liked a Bluesky post and shows them in a user list dialog, where picking
 * one opens that user's timeline. showLikedUsers runs on the fragment's lifecycle scope and calls
 * getLikedUsers inside a progress dialog and network loading wrapper. It then shows a snackbar or
 * toast when nobody liked the post, or builds the dialog otherwise. Errors raised in that block go
 * to the view model's exception handler.
 */
package com.fennoria.pf_bsky.timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.ShowUserWrapsDialogPresenter
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.repository.BsGetLikedUsersRepository
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

class ShowBsLikedUsersPresenter(private val f: BsTimelineFragment) {
    private val logger = f.logger

    // お気に入り実行ユーザを取得する
    private suspend fun getLikedUsers(accountIdWIN: AccountIdWIN, status: FeedDefsPostView): List<UserWrap> {
        logger.dd { "start" }
        // Requests a single page of at most 100 likes with no cursor, so further pages reported by
        // result.cursor are not loaded; status.uri must be non-null here or the call throws.
        val result = BsGetLikedUsersRepository(accountIdWIN, logger).loadAsync(status.uri!!, 100, null)
        logger.dd { "result[${result.likes.size}], nextCursor[${result.cursor}]" }

        return result.likes.map { it.actor.toUserWrap }
    }

    fun showLikedUsers(status: FeedDefsFeedViewPost) {
        f.lifecycleScope.launch {
            // Stops quietly if the fragment no longer has a context, before any loading starts.
            val context = f.safeGetContext() ?: return@launch

            try {
                val pagerFragmentViewModel = f.pagerFragmentViewModel

                // ユーザ取得
                val users = pagerFragmentViewModel.progressDialog("Loading users...") {
                    // プログレスダイアログ表示中に行う処理
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        getLikedUsers(f.tabAccountIdWIN, status.post)
                    }
                }
                logger.dd { "done, start after logic" }

                // Gives the coroutine a cancellation point after loading, so a cancelled scope
                // stops before any UI is shown.
                yield()

                // 0件チェック
                if (users.isEmpty()) {
                    f.pagerFragmentViewModel.showSnackbarOrToast(R.string.no_liked_users)
                    return@launch
                }

                val iconWithColor = IconWithColor(TPIcons.taiLiked.icon, FuncColor.view)
                val presenter = ShowUserWrapsDialogPresenter(context)
                presenter.showDialog(users, R.string.menu_show_favorite_users_like, iconWithColor, null) {
                    // Opens the chosen user's timeline under the tab's account, pairing the screen
                    // name with the bsky_social instance name.
                    LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                        .showUserTimeline(it.id, ScreenNameWIN.of(it.screenName, InstanceName.bsky_social.rawValue), true)
                }

            } catch (t: Throwable) {
                // Any Throwable from loading or dialog setup, including one from a missing post
                // URI, goes to the view model instead of propagating.
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }
}
