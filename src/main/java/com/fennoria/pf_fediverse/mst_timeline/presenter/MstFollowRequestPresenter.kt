/*
 * Approves or rejects a Mastodon follow request from a pager fragment. Both public methods go
 * through one private routine, which launches a coroutine on the fragment's lifecycle scope and
 * runs the consume use case for the requester's id and the tab's account. On success it shows a
 * toast, then forces a reload and signals an unread-count update. Failures in either phase go to
 * the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstFollowRequestConsumeUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import mastodon4j.api.entity.Account
import kotlinx.coroutines.launch

class MstFollowRequestPresenter(
    private val f: PagerFragmentImpl
) {
    private val logger = f.logger

    private fun consumeFollowRequest(user: Account, authorize: Boolean) {
        logger.dd { "start: user[${user.acct}], authorize[$authorize]]" }
        // The fragment's lifecycle scope cancels this work when the fragment is destroyed.
        f.lifecycleScope.launch {
            try {
                val mfrcuc = MstFollowRequestConsumeUseCase(
                    f,
                    user.id,
                    f.tabAccountIdWIN
                )
                mfrcuc.startAsync(authorize)
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
                // Returning here skips the toast, the reload and the unread-count event after a
                // failed request.
                return@launch
            }
            try {
                // Without a context there is no toast, and the reload and unread-count events are
                // skipped too.
                val context = f.safeGetContext() ?: return@launch
                if (authorize) {
                    Toast.makeText(
                        context,
                        R.string.follow_request_authorized,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        R.string.follow_request_rejected,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // リロードし、未読数の更新を通知する
                f.pagerFragmentViewModel.doForceReloadEvent.call()
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (t: Throwable) {
                f.pagerFragmentViewModel.handleException(t)
                return@launch
            }
        }
    }

    // 承認
    fun authorizeFollowRequest(user: Account) {
        consumeFollowRequest(user, true)
    }

    // 却下
    fun rejectFollowRequest(user: Account) {
        consumeFollowRequest(user, false)
    }
}
