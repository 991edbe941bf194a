/*
 * Handles boosting and unboosting a Mastodon status from a timeline fragment: it asks for
 * confirmation when needed, lets the user pick another account, runs the boost or unboost use case
 * in a coroutine and reports the outcome. Boost requests go through
 * boostWithConfirmDialogIfNeeded, which either shows a dialog or calls startBoost directly.
 * startBoost then maps the use case result to a message, a list refresh or one of two follow-up
 * dialogs. When the user chooses an account, the status is re-resolved on that account's instance,
 * and Misskey accounts are handed to MkyRenotePresenter. Every path reads and updates state
 * through the TimelineFragment and its view models, and a running job blocks new boosts and
 * unboosts.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core.presenter.MstStatusLookupDelegate
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.db_api.listdata.ListData
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyRenotePresenter
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

class MstBoostPresenter(
    private val f: TimelineFragment,
) {
    /**
     * Read from the fragment on first use, so a presenter built before the fragment's logger is
     * ready still gets it later.
     */
    private val logger: MyLogger by lazy { f.logger }

    /**
     * A null status is ignored. The config flag picks between a confirmation dialog and boosting
     * at once with the tab's own account.
     */
    fun boostWithConfirmDialogIfNeeded(status: Status?) {
        status ?: return
        if (TPConfig.showRtConfirmDialog.value) {
            boostWithConfirmDialog(status)
        } else {
            startBoost(status, null) // Boost
        }
    }

    /**
     * Builds a yes/no dialog titled with the tab account; yes boosts as that account.
     */
    private fun boostWithConfirmDialog(status: Status) {
        val activity: Activity? = f.activity
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.boost_confirm_message)
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            startBoost(status, null) // Boost
        }
        builder.setNegativeButton(R.string.common_no, null)

        val repository = f.accountRepository
        val serviceType = ServiceType.Mastodon
        val tabAccountIdWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        // Account choice is offered only when at least two Mastodon or Misskey accounts exist. For
        // example, one Mastodon plus one Misskey account gives a count of 2, which shows the
        // neutral button.
        if (repository.getAccountCount(arrayOf(ServiceType.Mastodon, ServiceType.Misskey)) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndBoost(status)   // アカウントを選択するダイアログを表示
            }
        }
        builder.setTitle("@" + tabAccountIdWIN?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder, tabAccountIdWIN!!, serviceType, f
        )
    }

    // アカウント選択ダイアログを表示して Boost
    fun showAccountListAndBoost(status: Status) {
        // requireContext throws if the fragment is detached. It is read before the activity check,
        // so that check cannot catch this case.
        val context = f.requireContext()
        val title = context.getString(R.string.menu_boost) + " " + context.getString(R.string.menu_show_account_list)
        val tp = f.fennoRiaActivity ?: return
        // The selector is limited to Mastodon and Misskey accounts. The callback runs with the
        // chosen account, and the lookup work happens inside a coroutine tied to the fragment
        // lifecycle.
        tp.mainUseCaseProvider?.showAccountSelectDialog(
            context,
            f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountIdWIN,
            setOf(ServiceType.Mastodon, ServiceType.Misskey),
            null,
            title,
        ) { account ->
            val instanceName = f.tabAccountIdWIN.instanceName
            logger.dd("タブインスタンス[$instanceName], 新アカウントのインスタンス[${account.instanceName}]")
            f.lifecycleScope.launch {
                val accountId = account.accountIdWIN
                when (account.serviceType) {
                    ServiceType.Mastodon -> {
                        // A status id only makes sense on the instance it came from. The tab's
                        // status is reused when the instance names match; otherwise it is looked
                        // up again on the chosen account's instance.
                        val status2 = if (instanceName == account.instanceName) {
                            status
                        } else {
                            MstStatusLookupDelegate(logger, context)
                                .findStatusOnOtherInstance(status, accountId)
                        }
                        // A failed lookup shows a message naming the target instance and stops
                        // without boosting.
                        if (status2 == null) {
                            tp.showSnackbarOrToast(
                                accountId,
                                f.getString(R.string.toot_not_found_on_instance, account.instanceName)
                            )
                            return@launch
                        }
                        // Passing the account makes startBoost act as that account instead of the
                        // tab account.
                        startBoost(status2, account) // Boost
                    }
                    ServiceType.Misskey -> {
                        val uri = status.uri // tootのURL(このインスタンスのURLになっている)
                        // A Misskey account cannot boost a Mastodon status directly, so the note
                        // is found by the status URI and renoted. A null result ends with a
                        // not-found message.
                        val note = MkyNoteLookupDelegate(logger, context)
                            .findNoteOnOtherInstance(uri, accountId) ?: run {
                            tp.showSnackbarOrToast(
                                accountId,
                                f.getString(R.string.note_not_found_on_server, account.instanceName)
                            )
                            return@launch
                        }
                        MkyRenotePresenter(f).apply {
                            startRenote(note, account)
                        }
                    }
                    // The selector was given only Mastodon and Misskey types, so this branch just
                    // covers the remaining enum case.
                    ServiceType.Twitter -> throw IllegalStateException("Twitter ではリノート/ブーストできません")
                }
            }
        }
    }

    /**
     * Unboost always asks for confirmation, with no account choice, and acts as the tab account.
     */
    fun unboostWithConfirmDialog(status: Status?) {
        status ?: return
        val activity: Activity? = f.activity
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.remove_boost_confirm_message)
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            startUnboost(status, null) // Unboost
        }
        builder.setNegativeButton(R.string.common_no, null)

        val serviceType = ServiceType.Mastodon
        val tabAccountIdWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + tabAccountIdWIN?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder, tabAccountIdWIN!!, serviceType, f
        )
    }

    fun showBoostUsers(status: Status) {
        ShowMstBoostedUsersPresenter(f).showBoostedUsers(status)
    }

    /**
     * A null accountOpt means the tab account. While another job is running, only a toast is shown
     * and nothing is launched.
     */
    fun startBoost(
        status: Status?,
        accountOpt: TPAccount?,
    ) {
        status ?: return
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(
                f.activity,
                com.fennoria.pf_timeline_fragment_impl.R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            // Resolved inside the coroutine; later comparisons with f.tabAccountIdWIN decide
            // whether this tab's list is touched.
            val accountId = accountOpt?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                val useCase = MstBoostActionUseCase(f, status, accountId)
                val result = useCase.startAsync()

                when (result) {
                    MstBoostActionUseCase.Result.Boosted -> {
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountId, R.string.boosted_message)

                        // Only a boost by the tab's own account changes what this list shows, so
                        // other accounts skip the refresh.
                        if (accountId == f.tabAccountIdWIN) {
                            f.logger.dd("Boost完了")
                            f.viewModel.notifyListDataChanged()
                        }
                    }
                    // accountOpt is passed on so that removing the boost from the dialog uses the
                    // same account that tried to boost.
                    MstBoostActionUseCase.Result.AlreadyBoosted -> showAlreadyBoostedDialog(status, accountOpt)
                    MstBoostActionUseCase.Result.Blocked -> showBlockedDialog(accountOpt)
                }

            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            // Runs after success and after a caught error alike.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Same job guard as startBoost. It takes a non-null status because every caller has already
     * checked it.
     */
    private fun startUnboost(status: Status, accountOpt: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(
                f.activity,
                com.fennoria.pf_timeline_fragment_impl.R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            val accountId = accountOpt?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                val useCase = MstUnboostActionUseCase(f, status, accountId)
                val result = useCase.startAsync()

                // An AlreadyUnboosted result still counts as done, but it shows the
                // already-deleted message instead of the removed message.
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountId, if (result == MstUnboostActionUseCase.Result.AlreadyUnboosted) {
                    R.string.already_deleted_message
                } else {
                    R.string.removed_boost_message
                })

                // ブーストによる再取得を行っていないので、主導でブーストの解除をリストに反映させておく(デフォルトのアカウントの場合のみ)
                if (accountId == f.tabAccountIdWIN) {
                    // ↑同一アカウント以外の rt の取り消しなので自分のリストはいじらない(違うアカウントのボタンを押して誤操作するのを防ぐ)
                    logger.dd("ブースト解除完了 isBoost[${status.isBoost()}], status.user[@${status.account?.acct}]")

                    // ブースト解除成功
                    if (Mastodon4jUtil.isBoostedByMe(status, accountId)) {
                        // 自分から自分に対するブーストなので削除する(後から消えるので先に消しておく)
                        f.viewModel.deleteStatus(status.id, ListData.Type.MST_STATUS)
                        // The deletion is not shown until the list is told it changed.
                        f.viewModel.notifyListDataChanged()
                    } else {
                        // 対象がブーストではないので削除しない
                        logger.dd("対象がブーストではないので削除しない")
                    }
                }
            } catch (e: Throwable) {
                // Errors are reported the same way as for boosting, and the unread count update
                // below still runs.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Shown when the use case reports the status is already boosted. The title and icon come from
     * the account that was used, found by id in the repository.
     */
    private fun showAlreadyBoostedDialog(status: Status, accountOpt: TPAccount?) {
        val accountId = accountOpt?.accountIdWIN ?: f.tabAccountIdWIN

        // With no usable context, no dialog is shown.
        val context = safeGetContext(f) ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setMessage(R.string.cannot_retweet_duplicate_status)
        builder.setPositiveButton(R.string.common_ok)
        // Removes the boost right away, without the confirmation from unboostWithConfirmDialog.
        builder.setNegativeButton(R.string.menu_remove_rt) {
            startUnboost(status, accountOpt) // Unboost にアカウントを指定する
        }

        val accountInfo = f.accountRepository.getAccountByAccountId(accountId)
        val account = accountInfo?.screenNameWIN
        builder.setTitle("@" + account?.screenName)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account!!,
            ServiceType.Mastodon,
            f
        )
    }

    /**
     * Shown when the use case reports a block. It only informs the user and has no action button.
     */
    private fun showBlockedDialog(accountOpt: TPAccount?) {
        val accountId = accountOpt?.accountIdWIN ?: f.tabAccountIdWIN

        val context = safeGetContext(f) ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setMessage(R.string.cannot_retweet_blocked_user)
        builder.setPositiveButton(R.string.common_ok)

        // The acting account is looked up the same way as in showAlreadyBoostedDialog, so the
        // title names the account that attempted the boost.
        val accountInfo = f.accountRepository.getAccountByAccountId(accountId)
        val account = accountInfo?.screenNameWIN
        builder.setTitle("@" + account?.screenName)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account!!,
            ServiceType.Mastodon,
            f
        )
    }
}
