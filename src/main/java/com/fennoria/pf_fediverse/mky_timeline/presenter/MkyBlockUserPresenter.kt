/*
 * Asks for confirmation before blocking or unblocking a Misskey user, then sends the matching
 * blocks request in a coroutine tied to the fragment. Each public confirm method builds a dialog
 * titled with the user's screen name. Its OK handler calls the private start method, which runs
 * the request through the view model's runner. After the request the start method shows a message
 * and then calls the caller's callback. Failures go to the view model's exception handler instead,
 * and both outcomes end with an unread-count update signal.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.common.R as CommonResources
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMisskeyInstance
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.delay
import misskey4j.api.request.blocks.BlocksCreateRequest
import misskey4j.api.request.blocks.BlocksDeleteRequest
import misskey4j.entity.User

class MkyBlockUserPresenter(private val fragment: PagerFragmentImpl) {

    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel

    /**
     * The afterBlocked callback runs only if the create call and the message succeed; any
     * exception skips it and goes to handleException.
     */
    private fun startBlock(user: User, afterBlocked: (user: User) -> Unit) {
        fragment.coroutineTarget.launch {
            try {
                FragmentCoroutineRunner(pagerFragmentViewModel).runWithMisskeyInstance(null) { misskey ->
                    pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/BlockUser", "postBlock") {
                        misskey.blocks().create(
                            BlocksCreateRequest
                                .builder()
                                .userId(user.id)
                                .build()
                        )
                    }
                }
                // This is reached only after the create call returns without throwing, so the
                // message never appears for a failed request.
                pagerFragmentViewModel.showSnackbarOrToast(R.string.blocked_message)

                forceReloadBlockIds()

                afterBlocked(user)
            } catch (e: Exception) {
                pagerFragmentViewModel.handleException(e)
            }
            // This sits outside the try/catch, so the unread-count signal fires whether the block
            // succeeded or failed.
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    private fun forceReloadBlockIds() {
    }

    /**
     * Works like startBlock but sends a delete request, and waits one second between the success
     * message and the callback.
     */
    private fun startUnblock(user: User, afterDestroyBlock: (user: User) -> Unit) {
        fragment.coroutineTarget.launch {
            try {
                FragmentCoroutineRunner(pagerFragmentViewModel).runWithMisskeyInstance(null) { misskey ->
                    pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfile("/mk/DestroyBlockUser", "postUnblock") {
                        misskey.blocks().delete(
                            BlocksDeleteRequest
                                .builder()
                                .userId(user.id)
                                .build()
                        )
                    }
                }
                pagerFragmentViewModel.showSnackbarOrToast(R.string.destroy_block_message)

                // 少し待つ
                delay(1000)

                forceReloadBlockIds()

                afterDestroyBlock(user)
            } catch (e: Exception) {
                pagerFragmentViewModel.handleException(e)
            }
            fragment.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun confirmBlockUser(user: User, afterBlocked: (user: User) -> Unit) {
        val builder = MyAlertDialog.Builder(fragment.activity)
        builder.setMessage(R.string.block_user_confirm_message)

        builder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
            if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return@setPositiveButton
            startBlock(user, afterBlocked)
        }
        // Cancel passes a null listener, so it only closes the dialog and sends nothing.
        builder.setNegativeButton(CommonResources.string.common_cancel, null)

        // The screen name is resolved against the tab account's instance and used twice: prefixed
        // with "@" as the title, and plain as the next argument.
        val screenNameWIN = user.toScreenNameWIN(fragment.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            "@" + screenNameWIN,
            screenNameWIN,
            ServiceType.Misskey,
            fragment
        )
    }

    /**
     * A null user returns before any dialog is built, so afterDestroyBlock is never called in that
     * case.
     */
    fun confirmUnblockUser(user: User?, afterDestroyBlock: (user: User) -> Unit) {
        if (user == null) {
            return
        }

        val builder = MyAlertDialog.Builder(fragment.activity)
        builder.setMessage(R.string.destroy_block_user_confirm_message)

        builder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
            if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return@setPositiveButton
            startUnblock(user, afterDestroyBlock)
        }
        builder.setNegativeButton(CommonResources.string.common_cancel, null)

        val screenNameWIN = user.toScreenNameWIN(fragment.tabAccountIdWIN.instanceName)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            "@" + screenNameWIN,
            screenNameWIN,
            ServiceType.Misskey,
            fragment
        )
    }
}
