/*
 * Confirms blocking or unblocking a Twitter user, then runs the request. confirmBlockUser and
 * confirmUnblockUser build a dialog titled with the user's @screen name and set an account icon on
 * it. OK is refused while the view model already runs a job; otherwise it calls startBlock or
 * startUnblock. These launch on the fragment's coroutineTarget and call createBlock or
 * destroyBlock through FragmentCoroutineRunner, wrapped in a request profile. A non-null result
 * shows a message, reloads the tab account's block ids and passes the returned User to the
 * caller's callback. A null result shows the common error message.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class TwBlockUserPresenter(private val f: PagerFragmentImpl) {
    private fun startBlock(
        user: User,
        afterBlocked: (User) -> Unit,
    ) {
        f.coroutineTarget.launch {
            // The code treats a null result as failure; otherwise the result is the User returned
            // by createBlock.
            val result =
                FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance(null) { twitter ->
                    // (2) ブロック (async)
                    f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/BlockUser", "createBlock") {
                        twitter.createBlock(user.id)
                    }
                }

            // If the fragment has lost its context, nothing further runs: no message, no callback
            // and no unread-count update.
            val context = f.safeGetContext() ?: return@launch
            // On success the block ids are reloaded before afterBlocked runs, so the callback sees
            // the reloaded repository.
            if (result == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                // 成功
                f.pagerFragmentViewModel.showSnackbarOrToast(R.string.blocked_message)
                // force reload BlockIds
                forceReloadBlockIds()

                // 呼び出し側で単一アイテムを更新するか、全体を更新
                afterBlocked(result)
            }

            // Fires after both success and failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    private fun startUnblock(
        user: User,
        afterDestroyBlock: (User) -> Unit,
    ) {
        f.coroutineTarget.launch {
            val result =
                FragmentCoroutineRunner(f.pagerFragmentViewModel).runWithTwitterInstance(null) { twitter ->
                    // (2) 非ブロック (async)
                    f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/DestroyBlockUser", "destroyBlock") {
                        twitter.destroyBlock(user.id)
                    }
                }
            // Same flow as blocking: a missing context stops everything, and null means failure.
            val context = f.safeGetContext() ?: return@launch
            if (result == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                // 成功
                f.pagerFragmentViewModel.showSnackbarOrToast(R.string.destroy_block_message)

                // force reload BlockIds
                forceReloadBlockIds()

                // 呼び出し側で単一アイテムを更新するか、全体を更新
                afterDestroyBlock(result)
            }

            // Fires after both success and failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun confirmBlockUser(
        user: User,
        afterBlocked: (User) -> Unit,
    ) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.block_user_confirm_message)
        // The running-job check happens when OK is tapped, not when the dialog opens.
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            // 再入チェック
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            // (2) ブロック (async)
            startBlock(user, afterBlocked)
        }
        builder.setNegativeButton(R.string.common_cancel, null)

        // The screen name is used for the title and, with the tab account, for the icon set on the
        // dialog after a delay in the fragment's lifecycleScope.
        val name = ScreenName(user.screenName)
        builder.setTitle("@$name")

        val dlg = builder.create()
        TPDialogUtil.setAccountIconWithDelay(
            dlg, f.requireContext(), f.lifecycleScope, name.withTwitterInstance, ServiceType.Twitter, f.tabAccountIdWIN
        )
        dlg.show()
    }

    fun confirmUnblockUser(
        user: User?,
        afterDestroyBlock: (User) -> Unit,
    ) {
        // With no user, no dialog is shown.
        if (user == null) return

        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.destroy_block_user_confirm_message)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            // 再入チェック
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            // (2) 非ブロック (async)
            startUnblock(user, afterDestroyBlock)
        }
        builder.setNegativeButton(R.string.common_cancel, null)

        val name = ScreenName(user.screenName)
        builder.setTitle("@$name")

        val dlg = builder.create()
        TPDialogUtil.setAccountIconWithDelay(
            dlg, f.requireContext(), f.lifecycleScope, name.withTwitterInstance, ServiceType.Twitter, f.tabAccountIdWIN
        )
        dlg.show()
    }

    /**
     * Suspends until loadAsync(true) finishes on the block-id repository of the tab account, not
     * the main account.
     */
    suspend fun forceReloadBlockIds() {
        val repo = AppCache.getTwBlocksUserIdsRepository(f.tabAccountId)
        repo.loadAsync(true)
    }
}
