/*
 * Runs a Misskey follow or unfollow, from a confirmation dialog through to user feedback.
 * showFollowOrUnfollowConfirmDialog builds the dialog. Its OK button calls startFollowOrUnfollow
 * with the given account, or with the tab's account when none is given. That method launches a
 * coroutine on the fragment's coroutineTarget and runs the use case. It then shows a done message
 * and fires whichever of the onStart, onSuccess, onSuccessLogic and onFailed callbacks the caller
 * has set. When the acting account is the tab's own, it also reloads the relationship and redraws
 * that user's rows after a delay.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonResources
import com.fennoria.shared_core.repository.MkyRelationshipRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyFollowUnfollowUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_api.FollowUnfollowPresenterInterface
import com.fennoria.core.util.CoreProfileUtil
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.User

class MkyFollowUnfollowPresenter(
    private val f: PagerFragmentImpl
) : FollowUnfollowPresenterInterface() {

    private val logger = f.logger

    /**
     * startAsync is called before the try, so the catch only covers NullPointerExceptions thrown
     * after it returns. A null user is reported through handleException and onFailed, while a
     * caught exception is only logged before onFailed.
     */
    private fun startFollowOrUnfollow(targetAccountId: String, follow: Boolean, accountIdWIN: AccountIdWIN) {
        f.coroutineTarget.launch {
            // 開始通知
            onStart?.invoke()

            // The target's account id both names the profile JSON file given to the use case and
            // selects the user to follow or unfollow.
            val profileFile = CoreProfileUtil.makeMisskeyProfileJsonFilename(targetAccountId)
            val usecase = MkyFollowUnfollowUseCase(f, profileFile)
            val user = usecase.startAsync(targetAccountId, follow, accountIdWIN)
            try {
                if (user == null) {
                    // エラー
                    f.pagerFragmentViewModel.handleException(null)

                    // 失敗を通知
                    onFailed?.invoke()
                    return@launch
                }

                // 成功
                if (follow) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.follow_done)
                } else {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.unfollow_done)
                }

                // reload relationship of user and redraw
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // フォロー関係のリロード
                    logger.dd { "フォロー関係のリロード: $accountIdWIN -> ${user.getScreenNameWithHost()}" }
                    // The reload runs in the activity's lifecycle scope, not the fragment's. If
                    // fennoRiaActivity is null, the `!!` throws a NullPointerException that the
                    // catch below reports as failure, even though the done-snackbar was already
                    // shown.
                    f.fennoRiaActivity!!.lifecycleScope.launch {
                        // The one-second wait applies only to the reload and redraw inside this
                        // activity-scoped coroutine. onSuccess and onSuccessLogic below run at
                        // once, without waiting for it.
                        delay(1000)
                        MkyRelationshipRepository(accountIdWIN, user.id, logger).loadAsyncOrNull(true)
                        logger.dd { "再描画: ${user.getScreenNameWithHost()}" }
                        (f as? LegacyTimelineFragmentInterface)
                            ?.viewModel
                            ?.notifyListDataChangedOfUserIds(listOf(user.id))
                    }
                }

                // Success
                onSuccess?.invoke()
                // onSuccessLogic is a suspend callback, so it runs inside this coroutine after
                // onSuccess, with the acting account and the user returned by the use case.
                onSuccessLogic?.invoke(accountIdWIN, user)
            } catch (e: NullPointerException) {
                logger.e(e)
                onFailed?.invoke()
            }
        }
    }

    /**
     * Optional suspend hook called on success with the acting account and resulting user; leaving
     * it null skips the extra step.
     */
    var onSuccessLogic: (suspend (AccountIdWIN, User) -> Unit)? = null

    override fun showFollowOrUnfollowConfirmDialog(
        follow: Boolean,
        screenNameWIN: ScreenNameWIN,
        targetAccountId: String,
        skipChooseAccount: Boolean,
        account: TPAccount?
    ) {
        val builder = MyAlertDialog.Builder(f.activity)

        // メッセージ
        val title: String
        if (follow) {
            builder.setMessage(f.getString(R.string.follow_confirm_message, "@$screenNameWIN"))
            // title
            title = f.getString(R.string.follow_confirm_title)
        } else {
            builder.setMessage(f.getString(R.string.unfollow_confirm_message, "@$screenNameWIN"))
            // title
            title = f.getString(R.string.unfollow_confirm_title)
        }

        // The account chooser appears only when not skipped and when Mastodon and Misskey accounts
        // together number at least two. For example, one Mastodon plus one Misskey account counts
        // as 2 and shows the button.
        if (!skipChooseAccount && f.accountRepository.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                FragmentUtil.showAccountRelationManagerDialog(f, screenNameWIN)
            }
        }
        builder.setPositiveButton(CommonResources.string.common_ok) { _, _ ->
            // アカウント指定があればそれ、なければ、タブアカウントでフォロー情報を更新する
            startFollowOrUnfollow(targetAccountId, follow, account?.accountIdWIN ?: f.tabAccountIdWIN)
        }
        // No listener is passed for Cancel, so choosing it starts no request and fires none of the
        // callbacks.
        builder.setNegativeButton(CommonResources.string.common_cancel)

        // アイコン付きのダイアログを表示
        val accountDialogIconScreenName = (account?.screenNameWIN
            ?: f.pagerFragmentViewModel.tabAccountScreenNameWIN)!!
        // The icon's screen name comes from the given account, or else from the tab's account. If
        // both are null, the preceding !! throws before this dialog is created.
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            title,
            accountDialogIconScreenName,
            ServiceType.Misskey,
            f
        )
    }
}
