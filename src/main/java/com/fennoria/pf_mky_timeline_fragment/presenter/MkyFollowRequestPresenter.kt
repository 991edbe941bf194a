/*
 * Accepts or rejects a Misskey follow request from the timeline fragment. The two public methods
 * differ only in the flag they pass to consumeFollowRequest. That method launches on the
 * fragment's lifecycleScope and runs MkyFollowRequestConsumeUseCase. It then shows a short toast,
 * forces a reload and signals an unread count update. Errors are reported only while the fragment
 * is alive.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_mky_timeline_fragment.MkyTimelineFragment
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyFollowRequestConsumeUseCase
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import kotlinx.coroutines.launch
import misskey4j.entity.User

class MkyFollowRequestPresenter(private val f: MkyTimelineFragment) {
    private val logger = f.logger

    // フォローリクエストを消化（許可 or 拒否）
    private fun consumeFollowRequest(user: User, authorize: Boolean) {
        logger.dd("start: user[${user.getScreenNameWithHost()}], authorize[$authorize]]")
        // Tied to the fragment's lifecycle, so the coroutine is cancelled when the fragment is
        // destroyed.
        f.lifecycleScope.launch {
            try {
                // A new use case is built on each call, with the requesting user's id and this
                // tab's account.
                val useCase = MkyFollowRequestConsumeUseCase(
                    f,
                    user.id,
                    f.tabAccountIdWIN
                )
                useCase.startAsync(authorize)
                // If the fragment has lost its context after the await, this returns early, and
                // the toast, reload and unread update are all skipped.
                val context = f.safeGetContext() ?: return@launch
                // The if/else is an expression that yields the chosen Toast, so the show() call
                // below applies to either branch.
                if (authorize) {
                    Toast.makeText(context, R.string.follow_request_authorized, Toast.LENGTH_SHORT)
                } else {
                    Toast.makeText(context, R.string.follow_request_rejected, Toast.LENGTH_SHORT)
                }.show()
                // リロード
                f.pagerFragmentViewModel.doForceReloadEvent.call()
                // Both events fire only after the use case has succeeded, because an exception
                // jumps straight to the catch.
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    fun authorizeFollowRequest(user: User) {
        // true authorizes the request, and rejectFollowRequest passes false.
        consumeFollowRequest(user, true)
    }

    fun rejectFollowRequest(user: User) {
        consumeFollowRequest(user, false)
    }
}
