/*
 * Follows or unfollows a Mastodon account once the user confirms a dialog. The dialog's OK button
 * passes the chosen account, or the tab's account, to a private routine. That routine runs the use
 * case in the fragment's coroutine target and reports progress through onStart, onSuccess and
 * onFailed. It shows a snackbar or toast. When the acting account is the tab's own, it refreshes
 * the stored relationship and redraws the target's rows. onSuccessLogic lets a caller add work
 * after success.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonR
import com.fennoria.core_fediverse.repository.AbstractRelationshipRepository
import com.fennoria.core_fediverse.repository.MstRelationshipRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstFollowUnfollowUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_api.FollowUnfollowPresenterInterface
import com.fennoria.core.util.CoreProfileUtil
import jp.quasatro.ui.MyAlertDialog
import mastodon4j.api.entity.Account
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MstFollowUnfollowPresenter(private val f: PagerFragmentImpl) : FollowUnfollowPresenterInterface() {
    private val logger = f.logger

    /**
     * Optional suspend hook run after onSuccess, given the acting account and the user returned by
     * the use case.
     */
    var onSuccessLogic: (suspend (accountIdWIN: AccountIdWIN, targetUser: Account) -> Unit)? = null

    private fun startFollowOrUnfollow(targetAccountId: String, follow: Boolean, accountIdWIN: AccountIdWIN) {
        f.coroutineTarget.launch {
            onStart?.invoke()
            val jsonFilename = CoreProfileUtil.makeMastodonProfileJsonFilename(targetAccountId)
            val mfuuc = MstFollowUnfollowUseCase(f, jsonFilename)
            // A null result counts as failure: the handler gets null and onFailed runs, with no
            // message and no reload.
            val targetUser = mfuuc.startAsync(targetAccountId, follow, accountIdWIN)
            try {
                if (targetUser == null) {
                    f.pagerFragmentViewModel.handleException(null)
                    onFailed?.invoke()
                    return@launch
                }

                if (follow) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdWIN,
                        R.string.follow_done
                    )
                } else {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdWIN,
                        R.string.unfollow_done
                    )
                }

                // フォロー関係のキャッシュをクリア、リロードする
                if (accountIdWIN == f.tabAccountIdWIN) {
                    logger.dd { "フォロー関係のリロード: $accountIdWIN -> ${targetUser.acct}" }
                    val fennoRiaActivity = f.fennoRiaActivity!!
                    // The relationship reload runs on the activity's scope, not the fragment's,
                    // after a 1000 ms delay.
                    fennoRiaActivity.lifecycleScope.launch {
                        delay(1000)
                        val repository: AbstractRelationshipRepository = MstRelationshipRepository(
                            accountIdWIN,
                            targetUser,
                            logger
                        )
                        repository.loadAsyncOrNull(true)

                        // 再描画
                        logger.dd { "再描画: ${targetUser.acct}" }
                        // The redraw happens only if the fragment implements the legacy timeline
                        // interface. Otherwise the safe cast yields null and the step is skipped.
                        val timelineFragmentInterface = f as? LegacyTimelineFragmentInterface
                        timelineFragmentInterface?.viewModel?.notifyListDataChangedOfUserIds(
                            listOf(targetUser.id)
                        )
                    }
                }
                // onSuccess and onSuccessLogic run right after the reload is scheduled. They don't
                // wait for the delayed reload to finish.
                onSuccess?.invoke()
                onSuccessLogic?.invoke(accountIdWIN, targetUser)
            } catch (t: NullPointerException) {
                logger.e(t)
                onFailed?.invoke()
            }
        }
    }

    /**
     * フォロー/フォロー解除確認ダイアログ表示
     */
    override fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: String,
        skipChooseAccount: Boolean,
        account: TPAccount?
    ) {
        val dialogBuilder = MyAlertDialog.Builder(f.activity)

        // The same branch sets the message and yields the title, so message and title always match
        // the follow flag.
        val dialogTitle = if (follow) {
            dialogBuilder.setMessage(
                f.getString(R.string.follow_confirm_message, "@$screenNameWIN")
            )
            f.getString(R.string.follow_confirm_title)
        } else {
            dialogBuilder.setMessage(
                f.getString(R.string.unfollow_confirm_message, "@$screenNameWIN")
            )
            f.getString(R.string.unfollow_confirm_title)
        }

        // The choose-account button is added only when not skipped and at least two Mastodon or
        // Misskey accounts exist. For example, one of each gives a count of 2 and shows it.
        if (!skipChooseAccount)
            if (f.accountRepository.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey) >= 2) {
                dialogBuilder.setNeutralButton(R.string.choose_account) { _, _ ->
                    FragmentUtil
                        .showAccountRelationManagerDialog(f, screenNameWIN)
                }
            }

        // An account passed by the caller wins. Otherwise the tab's account acts, which also
        // decides whether the relationship reload runs.
        dialogBuilder.setPositiveButton(CommonR.string.common_ok) { _, _ ->
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
            startFollowOrUnfollow(targetAccountId, follow, accountIdWIN)
        }
        dialogBuilder.setNegativeButton(CommonR.string.common_cancel)

        // The dialog header uses the same fallback for the screen name. The !! below throws if
        // both sources are null.
        val accountScreenNameWIN =
            account?.screenNameWIN ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogWithAccountColorAndIcon(
            dialogBuilder,
            dialogTitle,
            accountScreenNameWIN!!,
            ServiceType.Mastodon,
            f
        )
    }
}
