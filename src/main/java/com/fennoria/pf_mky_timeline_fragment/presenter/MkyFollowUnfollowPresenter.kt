/*
 * Shows a Misskey follow or unfollow confirmation dialog and, once the user presses OK, runs that
 * action in the fragment's coroutine scope. The positive button passes the chosen account to
 * startFollowOrUnfollow, which calls MkyFollowUnfollowUseCase and then reports the outcome.
 * Callers set the onStart, onSuccess, onFailed and onSuccessLogic callbacks before the dialog is
 * confirmed, because they are read at that time.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyFollowUnfollowUseCase
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_api.FollowUnfollowPresenterInterface
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import misskey4j.entity.User

class MkyFollowUnfollowPresenter(private val f: PagerFragmentImpl) :
    FollowUnfollowPresenterInterface() {

    private val logger: MyLogger = f.logger

    /**
     * Runs after onSuccess, receiving the account that acted and the user the use case returned;
     * when it is null, this step is skipped.
     */
    var onSuccessLogic: (suspend (accountIdWIN: AccountIdWIN, user: User) -> Unit)? = null

    private fun startFollowOrUnfollow(
        targetAccountId: String,
        doFollowUnfollow: Boolean,
        accountIdWIN: AccountIdWIN,
    ) {
        // onStart fires before the network work starts.
        f.coroutineTarget.launch {
            onStart?.invoke()

            // The use case is given a profile JSON filename derived from the target account id.
            val profileJsonFilename = CoreProfileUtil.makeMisskeyProfileJsonFilename(targetAccountId)
            val mfuuc = MkyFollowUnfollowUseCase(f, profileJsonFilename)
            val user = mfuuc.startAsync(
                targetAccountId,
                doFollowUnfollow,
                accountIdWIN
            )
            // If the fragment no longer has a context, the coroutine ends here without calling
            // onSuccess or onFailed.
            val context = f.safeGetContext() ?: return@launch
            try {
                // A null user from the use case is the only failure signal checked here.
                if (user == null) {
                    // error
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
                    onFailed?.invoke()
                    return@launch
                }

                // success
                val messageId = if (doFollowUnfollow) R.string.follow_done else R.string.unfollow_done
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, messageId)

                onSuccess?.invoke()

                onSuccessLogic?.invoke(accountIdWIN, user)
            } catch (e: NullPointerException) {
                logger.e(e)
                onFailed?.invoke()
            }
        }
    }

    override fun showFollowOrUnfollowConfirmDialog(
        doFollowUnfollow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: String,
        ignoreAccountChoice: Boolean,
        account: TPAccount?,
    ) {
        val pf = f
        val builder = MyAlertDialog.Builder(pf.activity)
        val message = if (doFollowUnfollow) {
            builder.setTitle(R.string.follow_confirm_title)
            pf.getString(R.string.follow_confirm_message, "@$screenNameWIN")
        } else {
            builder.setTitle(R.string.unfollow_confirm_title)
            pf.getString(R.string.unfollow_confirm_message, "@$screenNameWIN")
        }
        builder.setMessage(message)

        // The choose-account button appears only when at least two Mastodon or Misskey accounts
        // exist. For example, a count of 1 adds no button.
        if (!ignoreAccountChoice && f.accountRepository.getAccountCount(
                ServiceType.Mastodon,
                ServiceType.Misskey,
            ) >= 2
        ) {
            // （別のアカウントから）フォロー・アンフォローするメニュー挿入
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                FragmentUtil.showAccountRelationManagerDialog(pf, screenNameWIN)
            }
        }
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            val useAccount = account?.accountIdWIN ?: pf.tabAccountIdWIN
            startFollowOrUnfollow(targetAccountId, doFollowUnfollow, useAccount)
        }
        builder.setNegativeButton(R.string.common_cancel)
        // The screen name follows the same precedence. The !! below throws if both are null.
        val tabAccountScreenNameWIN = account?.screenNameWIN ?: pf.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            tabAccountScreenNameWIN!!,
            ServiceType.Misskey,
            pf
        )
    }
}
