/*
 * Asks the user to confirm blocking or unblocking a Mastodon account, then sends that request and
 * reports the outcome. Each confirm method builds an alert dialog on the fragment given by
 * withFragment. Its OK button launches a coroutine in the view model's scope, which runs postBlock
 * or postUnblock through runWithMastodonInstance. A null result goes to handleException. Any other
 * result shows a message, runs forceReloadBlockIds and passes the account to the caller's
 * callback.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.viewModelScope
import com.fennoria.common.R as CommonResources
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_fediverse.runWithMastodonInstance
import com.fennoria.public_resource.R as PublicResourceIds
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account

class MstBlockUserPresenter(private val viewModel: PagerFragmentViewModelImpl, private val mainActivityViewModel: MainActivityViewModelImpl) {

    /**
     * This is the same object as viewModel, so both names refer to one pager view model.
     */
    private val pagerFragmentViewModel = viewModel

    /**
     * Takes both view models from a TimelineViewModel, so timeline code can build the presenter
     * directly.
     */
    constructor(viewModel: TimelineViewModel) : this(
        viewModel = viewModel.pagerFragmentViewModel,
        mainActivityViewModel = viewModel.mainActivityViewModel,
    )

    suspend fun forceReloadBlockIds() {
        // TODO: 将来的にブロックIDの確認の実装をする場合は書く
    }

    private fun startBlock(user: Account, afterBlocked: (Account) -> Unit) {
        viewModel.viewModelScope.launch {
            // The result is whatever postBlock returns, or null when runWithMastodonInstance gives
            // nothing back.
            val result = FragmentCoroutineRunner(pagerFragmentViewModel)
                .runWithMastodonInstance(null) {
                    pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/BlockUser", "postBlock") {
                        it.accounts.postBlock(user.id).executeAndGetValue()
                    }
                }

            // On a null result no message is shown and afterBlocked is not called, so the caller's
            // view stays as it was.
            if (result == null) {
                pagerFragmentViewModel.handleException(null)
            } else {
                // 処理完了
                pagerFragmentViewModel.showSnackbarOrToast(PublicResourceIds.string.blocked_message)
                forceReloadBlockIds()   // ブロック確認用IDs更新
                afterBlocked(user)
            }

            // Runs after both success and failure, once the request has finished.
            mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Follows the same steps as startBlock, but sends postUnblock and shows destroy_block_message
     * on success.
     */
    private fun startUnblock(user: Account, afterDestroyBlock: (Account) -> Unit) {
        viewModel.viewModelScope.launch {
            val result = FragmentCoroutineRunner(pagerFragmentViewModel)
                .runWithMastodonInstance(null) {
                    pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile("/m/DestroyBlockUser", "postUnblock") {
                        it.accounts.postUnblock(user.id).executeAndGetValue()
                    }
                }

            // A null result skips both the message and afterDestroyBlock.
            if (result == null) {
                pagerFragmentViewModel.handleException(null)
            } else {
                // 処理完了
                pagerFragmentViewModel.showSnackbarOrToast(PublicResourceIds.string.destroy_block_message)
                forceReloadBlockIds()    // ブロック確認用IDs更新
                afterDestroyBlock(user)
            }

            mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Only shows the dialog, and nothing is sent until OK is pressed.
     */
    fun confirmBlockUser(user: Account, afterBlocked: (Account) -> Unit) {
        viewModel.withFragment { fragmentImpl ->
            val builder = MyAlertDialog.Builder(fragmentImpl.activity)
            builder.setMessage(PublicResourceIds.string.block_user_confirm_message)
            builder.setPositiveButton(CommonResources.string.common_ok) { dialog, which ->
                if (fragmentImpl.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                    return@setPositiveButton
                }
                startBlock(user, afterBlocked)
            }
            // The null listener means Cancel just closes the dialog without sending anything.
            builder.setNegativeButton(CommonResources.string.common_cancel, null)
            // The screen name is built against the current tab's instance name. It is passed with
            // an "@" prefix and also as the following argument.
            val winString = user.toScreenNameWIN(fragmentImpl.tabAccountIdWIN.instanceName)
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder,
                "@$winString",
                winString,
                ServiceType.Mastodon,
                fragmentImpl
            )
        }
    }

    /**
     * A null account returns at once, so no dialog appears and the callback is never reached.
     */
    fun confirmUnblockUser(account: Account?, afterDestroyBlock: (Account) -> Unit) {
        if (account == null) {
            return
        }
        viewModel.withFragment { fragmentImpl ->
            val builder = MyAlertDialog.Builder(fragmentImpl.activity)
            builder.setMessage(PublicResourceIds.string.destroy_block_user_confirm_message)
            builder.setPositiveButton(CommonResources.string.common_ok) { dialog, which ->
                if (fragmentImpl.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                    return@setPositiveButton
                }
                startUnblock(account, afterDestroyBlock)
            }
            builder.setNegativeButton(CommonResources.string.common_cancel, null)
            val winString = account.toScreenNameWIN(fragmentImpl.tabAccountIdWIN.instanceName)
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder,
                "@$winString",
                winString,
                ServiceType.Mastodon,
                fragmentImpl
            )
        }
    }

}
