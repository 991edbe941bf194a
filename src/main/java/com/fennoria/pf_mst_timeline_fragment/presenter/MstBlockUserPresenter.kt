/*
 * Asks the user to confirm blocking or unblocking a Mastodon account, then sends the request and
 * reports the outcome. Each confirm method builds a dialog titled with the account's screen name.
 * Its OK button starts the matching request only when the fragment's view model reports no job
 * running. The request runs in a coroutine on the fragment, through the Mastodon client helper and
 * inside a profiling label. A null result shows a common error; otherwise a message is shown and
 * the caller's callback receives the account.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Account

class MstBlockUserPresenter(private val f: PagerFragmentImpl) {
    /**
     * Launches on the fragment's coroutine target. The callback runs only after a non-null
     * relationship comes back, so caller-side updates follow a confirmed block.
     */
    private fun startBlock(account: Account, afterBlocked: (Account) -> Unit) {
        f.coroutineTarget.launch {
            val relationship = FragmentCoroutineRunner.runWithMastodonInstance(f, null) { mastodonClient ->
                f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/BlockUser", "postBlock") {
                    mastodonClient.accounts.postBlock(account.id).execute()
                }
            }
            // If the fragment no longer has a context, the coroutine stops here, so the message,
            // the callback and the unread-count notification are all skipped.
            val context = safeGetContext(f) ?: return@launch
            if (relationship == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                f.pagerFragmentViewModel.showSnackbarOrToast(R.string.blocked_message)
                forceReloadBlockIds()
                afterBlocked(account)
            }
            // Reached on both success and failure, so unread-count observers are notified after
            // every attempt that still had a context.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    suspend fun forceReloadBlockIds() {
        // do nothing
    }

    /**
     * Works like startBlock but sends postUnblock and shows the unblock message. The same early
     * return and notification order apply.
     */
    private fun startUnblock(account: Account, afterDestroyBlock: (Account) -> Unit) {
        f.coroutineTarget.launch {
            val relationship = FragmentCoroutineRunner.runWithMastodonInstance(f, null) { mastodonClient ->
                f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/DestroyBlockUser", "postUnblock") {
                    mastodonClient.accounts.postUnblock(account.id).execute()
                }
            }
            val context = safeGetContext(f) ?: return@launch
            if (relationship == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                f.pagerFragmentViewModel.showSnackbarOrToast(R.string.destroy_block_message)
                forceReloadBlockIds()
                afterDestroyBlock(account)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun confirmBlockUser(user: Account, afterBlocked: (Account) -> Unit) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.block_user_confirm_message)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            } else {
                startBlock(user, afterBlocked)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        // The screen name is resolved against the tab account's instance name. It is then used as
        // the "@" title and passed with the builder to the helper that shows the dialog with the
        // user's icon.
        val alertTitle = user.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        builder.setTitle("@$alertTitle")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, alertTitle, ServiceType.Mastodon, f)
    }

    fun confirmUnblockUser(account: Account?, afterDestroyBlock: (Account) -> Unit) {
        // A null account shows no dialog and never calls the callback.
        if (account == null) {
            return
        }
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.destroy_block_user_confirm_message)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            } else {
                startUnblock(account, afterDestroyBlock)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        val alertTitle = account.toScreenNameWIN(f.tabAccountIdWIN.instanceName)
        builder.setTitle("@$alertTitle")
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, alertTitle, ServiceType.Mastodon, f)
    }
}
