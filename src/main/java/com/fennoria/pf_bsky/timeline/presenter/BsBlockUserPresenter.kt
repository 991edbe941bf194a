/*
 * Asks the user to confirm blocking or unblocking a Bluesky account and then runs the matching
 * graph request inside a fragment coroutine. The two public confirm methods build a MyAlertDialog
 * titled with the target's handle. Their OK handler calls startBlock or startUnblock. Each of
 * those wraps its request in FragmentCoroutineRunner and lastBlueskyRequestDelegate.withProfile
 * and retries it through Bsky4JUtil.executeWithAutoRetry. On success it shows a message, waits 500
 * ms and calls the caller's callback, and after each attempt it signals unreadCountUpdated.
 */
package com.fennoria.pf_bsky.timeline.presenter

import com.fennoria.common.R as CommonR
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.public_resource.R
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import work.socialhub.kbsky.ATProtocolException
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphBlockRequest
import work.socialhub.kbsky.api.entity.app.bsky.graph.GraphDeleteBlockRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.util.ATUriParser

/**
 * Every dialog, coroutine scope, logger and view model used here comes from this fragment.
 */
class BsBlockUserPresenter(
    private val f: PagerFragmentImpl,
) {

    private val logger: MyLogger = f.logger
    val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel


    /**
     * The block record's subject is the target's DID. The snackbar, delay and callback run only
     * when runWithInstance yields a non-null result.
     */
    private fun startBlock(
        basic: ActorDefsProfileViewBasic,
        afterBlocked: () -> Unit
    ) {
        f.coroutineTarget.launch {
            FragmentCoroutineRunner(pagerFragmentViewModel).runWithInstance("Blocking...") {
                pagerFragmentViewModel.lastBlueskyRequestDelegate.withProfile("/b/BlockUser", "block") {
                    Bsky4JUtil.executeWithAutoRetry(f.tabAccountIdWIN, logger) { requestFactory ->
                        requestFactory
                            .bluesky
                            .graph()
                            .block(GraphBlockRequest(requestFactory.authProvider).also { request ->
                                request.subject = basic.did
                            })
                    }
                }
            }?.let {
                pagerFragmentViewModel.showSnackbarOrToast(R.string.blocked_message)
                delay(500)
                // The callback starts 500 ms after the message is requested.
                afterBlocked()
            }

            // This runs after the attempt whether or not the let block ran, so the main activity
            // hears about it on failure too.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Deleting a block needs the record key of the existing block, which is parsed from the URI in
     * viewer.blocking. If that URI is null, the parser receives an empty string instead.
     */
    private fun startUnblock(
        basic: ActorDefsProfileViewBasic,
        afterDestroyBlock: () -> Unit
    ) {
        f.coroutineTarget.launch {
            val unblocked = FragmentCoroutineRunner(pagerFragmentViewModel).runWithInstance("Unblocking...") {
                pagerFragmentViewModel.lastBlueskyRequestDelegate.withProfile("/b/UnblockUser", "deleteBlock") {
                    try {
                        Bsky4JUtil.executeWithAutoRetry(f.tabAccountIdWIN, logger) { requestFactory ->
                            requestFactory
                                .bluesky
                                .graph()
                                .deleteBlock(
                                    GraphDeleteBlockRequest(requestFactory.authProvider).also { request ->
                                        val rkey = ATUriParser.getRKey(basic.viewer?.blocking ?: "")
                                        logger.dd { "rkey[$rkey], uri[${basic.viewer?.blocking}]" }
                                        request.rkey = rkey
                                    }
                                )
                        }
                        true
                    } catch (e: Exception) {
                        logger.ww(e)
                        // An ATProtocolException with no message is counted as a success, so the
                        // message and callback still run. Any other exception is logged and gives
                        // false, which skips them.
                        if (e is ATProtocolException && e.message == null) {
                            logger.ii("ignore null ATProtocolException")
                            true
                        } else {
                            // 無視しない例外だった場合は何もしない
                            false
                        }
                    }
                }
            }
            // The result is compared with true because runWithInstance can yield null, and both
            // null and false skip the success path.
            if (unblocked == true) {
                pagerFragmentViewModel.showSnackbarOrToast(R.string.destroy_block_message)
                delay(500)
                afterDestroyBlock()
            }

            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * The target profile must be non-null here, unlike in confirmUnblockUser.
     */
    fun confirmBlockUser(user: ActorDefsProfileViewBasic, afterBlocked: () -> Unit) {
        MyAlertDialog
            .Builder(f.activity).also {
                it.setAppTitleWithIcon()
                it.setMessage(R.string.block_user_confirm_message)
                it.setPositiveButton(CommonR.string.common_ok) { _, _ ->
                    if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                        return@setPositiveButton
                    }
                    startBlock(user, afterBlocked)
                }
                it.setNegativeButton(CommonR.string.common_cancel, null)
            }
            .let { builder ->
                val screenName = ScreenName(user.handle)
                val title = "@$screenName"
                // The title is "@" followed by the ScreenName built from the handle. The dialog is
                // created with the account colour and icon, using the Bluesky service type and the
                // handle with its instance.
                FragmentUtil.createDialogWithAccountColorAndIcon(
                    builder, title, screenName.withBlueskyInstance, ServiceType.Bluesky, f
                )
            }
    }

    fun confirmUnblockUser(basic: ActorDefsProfileViewBasic?, afterDestroyBlock: () -> Unit) {
        // A null profile makes this a no-op, so no dialog is shown.
        basic ?: return
        MyAlertDialog
            .Builder(f.activity).also {
                it.setAppTitleWithIcon()
                it.setMessage(R.string.destroy_block_user_confirm_message)
                it.setPositiveButton(CommonR.string.common_ok) { _, _ ->
                    if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                        return@setPositiveButton
                    }
                    startUnblock(basic, afterDestroyBlock)
                }
                it.setNegativeButton(CommonR.string.common_cancel, null)
            }
            .let { builder ->
                val screenName = ScreenName(basic.handle)
                val title = "@$screenName"
                FragmentUtil.createDialogWithAccountColorAndIcon(
                    builder, title, screenName.withBlueskyInstance, ServiceType.Bluesky, f
                )
            }
    }
}
