/*
 * Runs Mastodon boost and unboost actions from a timeline, from the confirmation dialog to the
 * list refresh. The public entry points (boostWithConfirmDialogIfNeeded, showAccountListAndBoost
 * and unboostWithConfirmDialog) all end in startBoost or startUnboost. Those two refuse to start
 * while another pager job is running and fall back to the tab's account when none is given. They
 * then launch a coroutine that runs the matching use case and reacts to its result. The visible
 * list is refreshed only when the acting account is the tab's own account. When the user picks
 * another account, the status is first found on that account's server, as a Mastodon status or a
 * Misskey note, before the boost or renote is handed off.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.common.R as CommonResources
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core_fediverse.presenter.MstStatusLookupDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyRenotePresenter
import com.fennoria.public_resource.R.string
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

/**
 * Holds no state of its own; every collaborator is reached through the timeline view model given
 * at construction.
 */
class MstBoostPresenter(
    private val viewModel: TimelineViewModel
) {
    /**
     * Lazy, so the logger is read from the view model on first use rather than when the presenter
     * is built.
     */
    private val logger by lazy { viewModel.logger }

    private val pagerFragmentViewModel: PagerFragmentViewModelImpl by lazy { viewModel.pagerFragmentViewModel }

    private val mainActivityViewModel: MainActivityViewModelImpl by lazy { viewModel.mainActivityViewModel }

    // リツイートする
    fun startBoost(status: Status?, account: TPAccount?) {
        // A null status is ignored without any message to the user.
        if (status == null) {
            return
        }
        // This local shadows the lazy property of the same name, but both read the same view model
        // member.
        val pagerFragmentViewModel = viewModel.pagerFragmentViewModel
        // When this reports true, no coroutine is launched and the boost is simply dropped.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        viewModel.coroutineScope.launch {
            // A null account means the boost runs as the tab's account, which the refresh check
            // below compares against.
            val acctAccountId = account?.accountIdWIN ?: viewModel.tabAccountIdWIN
            try {
                // The when covers all three results of the boost use case, so each outcome leads
                // to a message or a dialog.
                when (MstBoostActionUseCase(viewModel, status, acctAccountId).startAsync()) {
                    MstBoostActionUseCase.Result.Boosted -> {
                        viewModel.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            acctAccountId,
                            string.boosted_message
                        )

                        // タブのアカウントでリツイート実行している場合のみ表示を更新する
                        if (acctAccountId == viewModel.tabAccountIdWIN) {
                            logger.dd { "Boost完了" }
                            // Boosts made from another account leave this tab's list untouched,
                            // since the change belongs to that account's timeline.
                            viewModel.notifyListDataChanged()
                        }
                    }
                    MstBoostActionUseCase.Result.Blocked -> {
                        showBlockedDialog(account)
                    }
                    MstBoostActionUseCase.Result.AlreadyBoosted -> {
                        showAlreadyBoostedDialog(status, account)
                    }
                }
            } catch (e: Throwable) {
                // Any Throwable from the use case is handed to the pager view model, and the
                // unread count update below still runs.
                this@MstBoostPresenter.pagerFragmentViewModel.handleException(e)
            }
            // Runs after both success and failure.
            mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    // アンリツイートする
    fun startUnboost(status: Status, account: TPAccount?) {
        // Unlike startBoost, this takes a non-null status, so callers must check for null first,
        // as unboostWithConfirmDialog does.
        if (pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        viewModel.coroutineScope.launch {
            val acctAccountId = account?.accountIdWIN ?: viewModel.tabAccountIdWIN
            try {
                val result = MstUnboostActionUseCase(viewModel, status, acctAccountId).startAsync()
                // AlreadyUnboosted shows the already-deleted message, and every other result shows
                // the removed-boost message.
                viewModel.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    acctAccountId,
                    if (result == MstUnboostActionUseCase.Result.AlreadyUnboosted) {
                        string.already_deleted_message
                    } else {
                        string.removed_boost_message
                    }
                )

                // タブのアカウントでアンリツイート実行している場合のみ表示を更新する
                if (acctAccountId == viewModel.tabAccountIdWIN) {
                    logger.dd { "ブースト解除完了 isBoost[${status.isBoost}], status.user[@${status.account?.acct}]" }
                    // アンリツイートの対象がRTでない場合(元ツイート)は削除処理を行わない
                    if (Mastodon4jUtil.isBoostedByMe(status, acctAccountId)) {
                        // Only the timeline row of the boost itself is removed, by the status id,
                        // from the MST_STATUS list data.
                        viewModel.deleteStatus(status.id, ListData.Type.MST_STATUS)
                        // 変更があったのでリストを更新する
                        viewModel.notifyListDataChanged()
                    } else {
                        logger.dd { "対象がブーストではないので削除しない" }
                    }
                }
            } catch (e: Throwable) {
                pagerFragmentViewModel.handleException(e)
            }
            viewModel.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    // ブースト済みのダイアログを出す
    fun showAlreadyBoostedDialog(status: Status, account: TPAccount?) {
        // The same account fallback as startBoost, so the dialog names the account that attempted
        // the boost.
        val acctAccountId = account?.accountIdWIN ?: viewModel.tabAccountIdWIN
        viewModel.pagerFragmentViewModel.withFragment { fragment ->
            val context = fragment.safeGetContext() ?: return@withFragment
            val builder = createIconAlertDialogBuilderFromIconProvider(context)
            builder.setMessage(string.cannot_retweet_duplicate_status)
            builder.setPositiveButton(CommonResources.string.common_ok)
            // The remove button unboosts with the same account, not necessarily the tab's.
            builder.setNegativeButton(string.menu_remove_rt) {
                // ブースト削除
                startUnboost(status, account)
            }

            // The !! throws if the account id is not in the repository or has no screen name.
            val screenName = fragment.accountRepository.getAccountByAccountId(acctAccountId)?.screenNameWIN
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder, null, screenName!!, ServiceType.Mastodon, fragment
            )
        }
    }

    // ブロック中のダイアログを出す
    fun showBlockedDialog(account: TPAccount?) {
        val acctAccountId = account?.accountIdWIN ?: viewModel.tabAccountIdWIN
        viewModel.pagerFragmentViewModel.withFragment { fragment ->
            val context = fragment.safeGetContext() ?: return@withFragment
            val builder = createIconAlertDialogBuilderFromIconProvider(context)
            builder.setMessage(string.cannot_retweet_blocked_user)
            builder.setPositiveButton(CommonResources.string.common_ok)

            val screenName = fragment.accountRepository.getAccountByAccountId(acctAccountId)?.screenNameWIN
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder, null, screenName!!, ServiceType.Mastodon, fragment
            )
        }
    }

    /**
     * Delegates entirely to a fresh ShowMstBoostedUsersPresenter on each call.
     */
    fun showBoostUsers(status: Status) {
        ShowMstBoostedUsersPresenter(viewModel).showBoostedUsers(status)
    }

    fun boostWithConfirmDialogIfNeeded(targetStatus: Status?) {
        if (targetStatus == null)  {
            return
        }
        // The setting is read at call time, and the path without a dialog always boosts as the
        // tab's account.
        if (!TPConfig.showRtConfirmDialog.value) {
            // リツイートの確認ダイアログを表示しない
            startBoost(targetStatus, null)
        } else {
            // リツイートの確認ダイアログを表示する
            boostWithConfirmDialog(targetStatus)
        }
    }

    // ブーストの確認ダイアログを出す
    private fun boostWithConfirmDialog(status: Status) {
        // The confirmation dialog is only built when the pager can supply a fragment.
        viewModel.pagerFragmentViewModel.withFragment { fragment ->
            val builder = MyAlertDialog.Builder(fragment.activity)
            // メッセージ
            builder.setMessage(string.boost_confirm_message)

            // はい
            builder.setPositiveButton(CommonResources.string.common_yes) { _, _ ->
                // Boost処理
                startBoost(status, null)
            }

            // いいえ
            builder.setNegativeButton(CommonResources.string.common_no, null)

            // アカウントを選択して実行
            if (fragment.accountRepository.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey) >= 2) {
                builder.setNeutralButton(string.choose_account) { dialog, which ->
                    // ブースト実行するアカウントを選択
                    showAccountListAndBoost(status)
                }
            }

            // The dialog is tinted with the tab's account, and !! throws if the tab has no screen
            // name.
            val screenName = fragment.pagerFragmentViewModel.tabAccountScreenNameWIN
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder, null, screenName!!, ServiceType.Mastodon, fragment
            )
        }
    }

    // アカウントを選択してブーストする
    fun showAccountListAndBoost(status: Status) {
        viewModel.withActivity { fennoRiaInterface ->
            // ブースト実行するアカウントを選択してダイアログを出す
            val title = fennoRiaInterface.getString(string.menu_boost) + " " +
                    fennoRiaInterface.getString(string.menu_show_account_list)
            // The chooser offers Mastodon and Misskey accounts and is given the tab's account id.
            fennoRiaInterface.mainUseCaseProvider.showAccountSelectDialog(
                fennoRiaInterface,
                pagerFragmentViewModel.tabAccountIdWIN,
                listOf(ServiceType.Mastodon, ServiceType.Misskey),
                null,
                title,
                null
            ) { accountWithAccountInstance ->

                // ブースト実行するアカウントを選択した処理

                val tabInstanceName = viewModel.tabAccountIdWIN.instanceName
                logger.dd { "タブインスタンス[$tabInstanceName], 新アカウントのインスタンス[${accountWithAccountInstance.instanceName}]" }

                viewModel.coroutineScope.launch {
                    val accountDbRowId = accountWithAccountInstance.accountIdWIN

                    // Choosing a Twitter, Taittsuu or Bluesky account throws IllegalStateException
                    // inside the coroutine, and nothing in this block catches it.
                    when (accountWithAccountInstance.serviceType) {
                        ServiceType.Twitter -> {
                            throw IllegalStateException("Twitter ではリノート/ブーストできません")
                        }
                        ServiceType.Taittsuu -> {
                            throw IllegalStateException("Taittsuu is not supported")
                        }
                        ServiceType.Bluesky -> {
                            throw IllegalStateException("Bluesky is not supported")
                        }
                        ServiceType.Misskey -> {
                            // The note is looked up on the chosen account's server by the status
                            // URI. A found id is renoted through MkyRenotePresenter, otherwise a
                            // not-found message names that instance.
                            MkyNoteLookupDelegate(logger, fennoRiaInterface).findNoteOnOtherInstance(
                                status.uri,
                                accountDbRowId
                            ).let { renoteId ->
                                when {
                                    renoteId != null -> {
                                        viewModel.withFragment {
                                            MkyRenotePresenter(it, viewModel, false).startRenote(
                                                renoteId,
                                                accountWithAccountInstance
                                            )
                                        }
                                    }
                                    else -> {
                                        fennoRiaInterface.showSnackbarOrToast(
                                            accountDbRowId,
                                            fennoRiaInterface.getString(string.note_not_found_on_server, accountWithAccountInstance.instanceName)
                                        )
                                    }
                                }
                            }
                        }
                        ServiceType.Mastodon -> {
                            // Accounts on the tab's instance can boost the status as is. Other
                            // instances need their own copy of it, which may not be found.
                            if (tabInstanceName == accountWithAccountInstance.instanceName) {
                                // 同インスタンスなのでそのまま rt 可能
                                status
                            } else {
                                // 別インスタンスなので、同じステータスを探して rt 処理を行う
                                MstStatusLookupDelegate(
                                    logger,
                                    fennoRiaInterface
                                ).findStatusOnOtherInstance(
                                    status,
                                    accountDbRowId
                                )
                            }.let { boostStatus ->
                                when {
                                    boostStatus != null -> {
                                        // The chosen account is passed on, so startBoost refreshes
                                        // this tab only when that account equals the tab's
                                        // account.
                                        startBoost(boostStatus, accountWithAccountInstance)
                                    }
                                    else -> {
                                        fennoRiaInterface.showSnackbarOrToast(
                                            accountDbRowId,
                                            fennoRiaInterface.getString(
                                                string.toot_not_found_on_instance,
                                                accountWithAccountInstance.instanceName
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // リツイート解除の確認ダイアログを出す
    fun unboostWithConfirmDialog(status: Status?) {
        // A null status shows nothing.
        if (status == null) {
            return
        }
        viewModel.pagerFragmentViewModel.withFragment { fragment ->
            val builder = MyAlertDialog.Builder(fragment.activity)
            builder.setMessage(string.remove_boost_confirm_message)
            // Confirming unboosts as the tab's account.
            builder.setPositiveButton(CommonResources.string.common_yes) { _, _ ->
                // Boost削除処理
                startUnboost(status, null)
            }
            builder.setNegativeButton(CommonResources.string.common_no, null)

            val screenName = fragment.pagerFragmentViewModel.tabAccountScreenNameWIN
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder, null, screenName!!, ServiceType.Mastodon, fragment
            )
        }
    }
}
