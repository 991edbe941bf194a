/*
 * Shows a confirm dialog for following or unfollowing a Twitter screen name, and once OK is
 * pressed runs the change in the fragment's coroutine scope. The OK handler picks the acting
 * account, which is the given account or else the tab's account, and passes it to
 * startFollowOrUnfollow. That method calls FollowUnfollowUseCase and reports the outcome through
 * onStart, onFailed, onSuccess and the settable onSuccessLogic hook. The interface override takes
 * the screen name out of screenNameWIN and forwards to the dialog builder.
 */
package com.fennoria.pf_tw.timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_tw.timeline.usecase.FollowUnfollowUseCase
import com.fennoria.shared_api.FollowUnfollowPresenterInterface
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPDialogUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import twitter4j.User

class TwFollowUnfollowPresenter(
    private val f: PagerFragmentImpl
) : FollowUnfollowPresenterInterface() {
    private val logger = f.logger

    fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenName: ScreenName,
        skipChooseAccount: Boolean,
        account: TPAccount? = null
    ) {
        val builder = MyAlertDialog.Builder(f.activity)
        // Title and message follow the follow flag; for screen name "abc" the message gets "@abc".
        if (follow) {
            builder.setTitle(R.string.follow_confirm_title)
            builder.setMessage(f.getString(R.string.follow_confirm_message, "@$screenName"))
        } else {
            builder.setTitle(R.string.unfollow_confirm_title)
            builder.setMessage(f.getString(R.string.unfollow_confirm_message, "@$screenName"))
        }
        // The neutral "choose account" button is added only when skipChooseAccount is false and at
        // least two Twitter accounts are registered. It opens the account relation manager for
        // this screen name instead of following or unfollowing.
        if (skipChooseAccount.not()) {
            if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
                builder.setNeutralButton(R.string.choose_account) { _, _ ->
                    val screenNameWIN = screenName.withTwitterInstance
                    FragmentUtil.showAccountRelationManagerDialog(f, screenNameWIN)
                }
            }
        }
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            val targetAccountId = account?.accountId ?: f.tabAccountId
            startFollowOrUnfollow(
                screenName = screenName,
                follow = follow,
                targetAccountId = targetAccountId
            )
        }
        builder.setNegativeButton(R.string.common_cancel)

        // The dialog icon uses the same fallback; the !! throws if neither the account nor the
        // view model gives a screen name.
        val screenNameWIN = account?.screenNameWIN ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN
        val dlg = builder.create()
        TPDialogUtil.setAccountIconWithDelay(
            dlg, f.requireContext(), f.lifecycleScope, screenNameWIN!!, ServiceType.Twitter, f.tabAccountIdWIN
        )
        dlg.show()
    }

    /**
     * Optional hook run last on success with the acting account id and the user from the use case.
     * Because it is a suspend function, it runs inside the launched coroutine.
     */
    var onSuccessLogic: (suspend (AccountId, User) -> Unit)? = null

    override fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: String,
        skipChooseAccount: Boolean,
        account: TPAccount?
    ) {
        showFollowOrUnfollowConfirmDialog(
            follow = follow,
            screenName = screenNameWIN.screenName,
            skipChooseAccount = skipChooseAccount,
            account = account
        )
    }

    private fun startFollowOrUnfollow(
        screenName: ScreenName,
        follow: Boolean,
        targetAccountId: AccountId
    ) {
        f.coroutineTarget.launch {
            // フォロー・フォロー解除開始

            onStart?.invoke()

            val owner = FollowUnfollowUseCase(f)

            // A null user is treated as failure.
            val user = owner.startAsync(screenName, follow, targetAccountId)

            // If the fragment has lost its context, the coroutine ends with no message and calls
            // neither onFailed nor onSuccess.
            val context = f.safeGetContext() ?: return@launch

            try {
                if (user == null) {
                    // 失敗
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
                    onFailed?.invoke()
                    return@launch
                }

                // フォロー・フォロー解除完了
                // region 成功時の処理
                if (follow) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        targetAccountId.withTwitterInstance,
                        R.string.follow_done
                    )
                } else {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        targetAccountId.withTwitterInstance,
                        R.string.unfollow_done
                    )
                }

                // Follow counts are reloaded only when the acting account is the tab's own
                // account. launchWhenResumed holds the load until the activity is resumed.
                if (targetAccountId == f.tabAccountId) {
                    // 対象アカウントがタブのアカウントと同じ場合
                    // フォロー数を再取得
                    f.fennoRiaActivity!!.let {  // FIXME: !!
                        it.lifecycleScope.launchWhenResumed {
                            it.mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(it, true)
                        }
                    }
                }

                onSuccess?.invoke()

                onSuccessLogic?.invoke(targetAccountId, user)

            } catch (e: NullPointerException) {
                logger.e(e)
                onFailed?.invoke()
            }
        }
    }
}
