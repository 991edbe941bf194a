/*
 * Fetches the accounts that the tab's Bluesky account is blocking and shows them in a list dialog,
 * from which a user's timeline can be opened. showBlockingUsers launches a coroutine in the
 * fragment's lifecycle scope. It wraps getBlockingUsers in a progress dialog and a network-loading
 * helper. If the list is empty it shows a message; otherwise it shows the dialog. Any throwable
 * raised along the way is passed to the view model's exception handler.
 */
package com.fennoria.pf_bsky.timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.ShowUserWrapsDialogPresenter
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.repository.BsGetBlockingUsersRepository
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class ShowBsBlockingUsersPresenter(private val f: PagerFragmentImpl) {

    private val logger = f.logger

    private suspend fun getBlockingUsers(win: AccountIdWIN): List<UserWrap> {
        logger.dd { "start" }
        // Only one page is requested, with a limit of 100 and a null cursor. The returned cursor
        // is only logged, so blocked users beyond this page are not loaded.
        val response = BsGetBlockingUsersRepository(win, logger).loadAsync(100, null)
        logger.dd { "result[${response.blocks.size}], nextCursor[${response.cursor}]" }
        return response.blocks.map { it.toUserWrap }
    }

    fun showBlockingUsers() {
        f.lifecycleScope.launch {
            // If the fragment has no context, nothing is loaded or shown.
            val context = f.safeGetContext() ?: return@launch
            try {
                val users =
                    f.pagerFragmentViewModel.progressDialog("Loading users...") {
                        FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                            getBlockingUsers(f.tabAccountIdWIN)
                        }
                    }
                logger.dd { "done, start after logic" }
                // yield suspends briefly and throws if this coroutine was cancelled during
                // loading, for example by the lifecycle ending. In that case the catch below
                // receives the exception and no dialog appears.
                yield()
                if (users.isEmpty()) {
                    f.pagerFragmentViewModel.showSnackbarOrToast(R.string.no_blocking_users)
                    return@launch
                }
                ShowUserWrapsDialogPresenter(context).showDialog(
                    users,
                    R.string.menu_show_block_users,
                    TPIcons.block,
                    null
                ) {
                    // user timeline
                    val id = it.id
                    // Every listed user gets the bsky_social instance name, whatever their handle
                    // is.
                    val screenName = ScreenNameWIN.of(it.screenName, InstanceName.bsky_social.rawValue)
                    LaunchBsMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountIdWIN)
                        .showUserTimeline(id, screenName, true)
                }
            } catch (e: Throwable) {
                // The catch takes every Throwable, including cancellation, and hands it to the
                // view model.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
