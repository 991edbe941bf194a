/*
 * Accepts or rejects a pending Mastodon follow request for the fragment's tab account. Both public
 * methods pass a flag to one private routine, which runs the use case in the fragment's lifecycle
 * scope. On success it shows a toast, then fires the pager reload event and the unread-count
 * event. Any failure goes to a shared error helper instead of propagating.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.pf_mst_timeline_fragment.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_mst_timeline_fragment.usecase.MstFollowRequestConsumeUseCase
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account

class MstFollowRequestPresenter(
    private val f: MstTimelineFragment
) {
    private val logger: MyLogger = f.logger

    private fun consumeFollowRequest(user: Account, authorize: Boolean) {
        logger.dd("start: user[${user.acct}], authorize[$authorize]]")
        // The coroutine is tied to the fragment's lifecycleScope, so it is cancelled when that
        // lifecycle is destroyed.
        f.lifecycleScope.launch {
            try {
                val useCase = MstFollowRequestConsumeUseCase(f, user.id, f.tabAccountIdWIN)
                useCase.startAsync(authorize)
                // If no context is available after the request finishes, this returns early, so
                // the toast and both events are skipped.
                val c = safeGetContext(f) ?: return@launch
                if (authorize) {
                    Toast.makeText(c, R.string.follow_request_authorized, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(c, R.string.follow_request_rejected, Toast.LENGTH_SHORT).show()
                }
                f.pagerFragmentViewModel.doForceReloadEvent.call()
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // Catches anything thrown by the use case, the toast or the two event calls.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    fun authorizeFollowRequest(user: Account) {
        consumeFollowRequest(user, true)
    }

    fun rejectFollowRequest(user: Account) {
        consumeFollowRequest(user, false)
    }
}
