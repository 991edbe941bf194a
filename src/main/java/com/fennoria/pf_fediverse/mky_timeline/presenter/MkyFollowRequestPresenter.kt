/*
 * Authorizes or rejects a follow request from a given user for the tab's account. Both public
 * methods go through consumeFollowRequest. It runs MkyFollowRequestConsumeUseCase in the
 * fragment's lifecycleScope, then shows a toast, forces the timeline to reload and signals that
 * unread counts changed, in that order. Any Throwable from these steps is passed to
 * handleException.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_fediverse.mky_timeline.MkyTimelineFragment
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyFollowRequestConsumeUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import misskey4j.entity.User

class MkyFollowRequestPresenter(
    private val f: MkyTimelineFragment
) {
    private val logger = f.logger

    private fun consumeFollowRequest(user: User, authorize: Boolean) {
        logger.dd { "start: user[${user.getScreenNameWithHost()}], authorize[$authorize]]" }
        f.lifecycleScope.launch {
            try {
                MkyFollowRequestConsumeUseCase(
                    f,
                    user.id,
                    f.tabAccountIdWIN,
                ).startAsync(authorize)

                // If the fragment has no context once the request has finished, the coroutine ends
                // here, so the toast, the reload and the unread-count event are all skipped.
                val context = f.safeGetContext() ?: return@launch

                if (authorize) {
                    Toast.makeText(context, R.string.follow_request_authorized, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.follow_request_rejected, Toast.LENGTH_SHORT).show()
                }

                // タイムラインを強制更新する
                f.pagerFragmentViewModel.doForceReloadEvent.call()

                // 未読数の更新を通知する
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun authorizeFollowRequest(user: User) {
        consumeFollowRequest(user, true)
    }

    fun rejectFollowRequest(user: User) {
        consumeFollowRequest(user, false)
    }
}
