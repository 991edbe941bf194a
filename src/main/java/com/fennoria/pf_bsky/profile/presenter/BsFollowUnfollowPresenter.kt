/*
 * Confirms and then follows or unfollows a Bluesky user. The dialog shows the tab account's screen
 * name; on OK the work runs on the fragment's coroutine target through BsFollowRepository with the
 * account passed in. After a successful call it shows a done message for that account and runs the
 * callback set with setOnSuccessLogic. Any exception in these steps, including one thrown by the
 * callback, is logged and passed to the pager view model's handleException.
 */
package com.fennoria.pf_bsky.profile.presenter

import com.fennoria.common.R as CommonResources
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import com.fennoria.pf_bsky.profile.repository.BsFollowRepository
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

/**
 * Confirms and then follows or unfollows a Bluesky user with the given account.
 */
class BsFollowUnfollowPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    /**
     * Runs after a successful follow or unfollow with the acting account and the user.
     */
    private var onSuccessLogic: (suspend (AccountIdWIN, ActorDefsProfileViewDetailed) -> Unit)? = null

    /**
     * Keeps one callback; a later call replaces the earlier one, and it is read only when a follow
     * or unfollow finishes.
     */
    fun setOnSuccessLogic(logic: suspend (AccountIdWIN, ActorDefsProfileViewDetailed) -> Unit) {
        onSuccessLogic = logic
    }

    /**
     * The follow flag picks both the message and the title; the handle is shown with a leading
     * "@".
     */
    fun showFollowOrUnfollowConfirmDialog(user: ActorDefsProfileViewDetailed, follow: Boolean, accountIdWIN: AccountIdWIN) {
        val builder = MyAlertDialog.Builder(f.activity)
        val title: String
        if (follow) {
            builder.setMessage(f.getString(R.string.follow_confirm_message, "@${user.handle}"))
            title = f.getString(R.string.follow_confirm_title)
        } else {
            builder.setMessage(f.getString(R.string.unfollow_confirm_message, "@${user.handle}"))
            title = f.getString(R.string.unfollow_confirm_title)
        }
        builder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
            startFollowOrUnfollow(user, follow, accountIdWIN)
        }
        // Cancel only closes the dialog; nothing is sent.
        builder.setNegativeButton(CommonResources.string.common_cancel)

        // アイコン付きのダイアログを表示
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            title,
            f.pagerFragmentViewModel.tabAccountScreenNameWIN ?: user.getScreenNameWIN(),
            ServiceType.Bluesky,
            f
        )
    }

    private fun startFollowOrUnfollow(user: ActorDefsProfileViewDetailed, follow: Boolean, accountIdWIN: AccountIdWIN) {
        // The whole call and its messages run on the fragment's coroutine target, not on the
        // dialog's click thread.
        f.coroutineTarget.launch {
            try {
                val repository = BsFollowRepository(accountIdWIN, logger)
                if (follow) {
                    repository.follow(user.did)
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.follow_done)
                } else {
                    // Unfollowing deletes the follow record the viewer state names.
                    val followUri = user.viewer?.following
                        ?: throw IllegalStateException("not following @${user.handle}")
                    repository.unfollow(followUri)
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.unfollow_done)
                }
                // Runs only after the repository call and the done message succeeded.
                onSuccessLogic?.invoke(accountIdWIN, user)
            } catch (e: Exception) {
                logger.ee(e)
                // Errors from the repository, the missing follow record or the callback all end
                // here.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
