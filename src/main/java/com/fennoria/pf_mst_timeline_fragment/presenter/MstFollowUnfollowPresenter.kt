/*
 * Confirms and then performs a Mastodon follow or unfollow. showFollowOrUnfollowConfirmDialog
 * builds an alert dialog whose OK button picks the acting account and calls startFollowOrUnfollow.
 * That method runs the use case on the fragment's coroutine target and shows a snackbar or toast.
 * It then invokes the inherited onStart, onSuccess and onFailed callbacks, plus the optional
 * onSuccessLogic with the returned Account.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_mst_timeline_fragment.usecase.MstFollowUnfollowUseCase
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_api.FollowUnfollowPresenterInterface
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Account

class MstFollowUnfollowPresenter(
    private val f: PagerFragmentImpl
) : FollowUnfollowPresenterInterface() {
    private val logger = f.logger
    /**
     * Optional suspend hook that runs after onSuccess and receives the acting account id and the
     * Account returned by the use case. When it is null, nothing extra runs.
     */
    var onSuccessLogic: (suspend (accountIdWIN: AccountIdWIN, mastodonAccount: Account) -> Unit)? = null

    private fun startFollowOrUnfollow(
        targetAccountId: String,
        follow: Boolean,
        accountIdWIN: AccountIdWIN,
    ) {
        f.coroutineTarget.launch {
            // onStart fires before any work is done, even if the fragment later loses its context.
            onStart?.invoke()
            // The use case is given a profile JSON filename derived from the target account id.
            val profileFilename = CoreProfileUtil.makeMastodonProfileJsonFilename(targetAccountId)
            val useCase = MstFollowUnfollowUseCase(f, profileFilename)
            val followedAccount = useCase.startAsync(targetAccountId, follow, accountIdWIN)

            // If the context is gone once the use case returns, neither onSuccess nor onFailed is
            // called after onStart.
            val c = safeGetContext(f) ?: return@launch

            try {
                // A null result from the use case counts as failure: a generic error is shown with
                // no exception, then onFailed runs.
                followedAccount ?: run {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(c, null)
                    onFailed?.invoke()
                    return@launch
                }

                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdWIN,
                    if (follow) {
                        R.string.follow_done
                    } else {
                        R.string.unfollow_done
                    }
                )
                onSuccess?.invoke()
                onSuccessLogic?.invoke(accountIdWIN, followedAccount)
            } catch (e: NullPointerException) {
                logger.e(e)
                onFailed?.invoke()
            }
        }
    }

    override fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: String,
        hideChooseAccount: Boolean,
        account: TPAccount?
    ) {
        val a = f.activity
        val builder = MyAlertDialog.Builder(a)
        val message: String
        if (follow) {
            builder.setTitle(R.string.follow_confirm_title)
            message = f.getString(R.string.follow_confirm_message, "@$screenNameWIN")
        } else {
            builder.setTitle(R.string.unfollow_confirm_title)
            message = f.getString(R.string.unfollow_confirm_message, "@$screenNameWIN")
        }
        builder.setMessage(message)
        if (!hideChooseAccount) {
            // Mastodon and Misskey accounts are counted together. For example, one of each gives
            // 2, which shows the choose-account button.
            if (f.accountRepository.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey) >= 2) {
                builder.setNeutralButton(R.string.choose_account) { _, _ ->
                    FragmentUtil.showAccountRelationManagerDialog(f, screenNameWIN)
                }
            }
        }
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
            startFollowOrUnfollow(targetAccountId, follow, accountIdWIN)
        }
        builder.setNegativeButton(R.string.common_cancel)

        // 操作するアカウントのアイコン付きでダイアログを表示
        val screenNameWIN1 = account?.screenNameWIN ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenNameWIN1!!, ServiceType.Mastodon, f)
    }
}
