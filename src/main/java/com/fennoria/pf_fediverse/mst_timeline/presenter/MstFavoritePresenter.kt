/*
 * Adds and removes favourites on Mastodon statuses shown in a timeline pager fragment. The public
 * entry points may first show a confirmation dialog, depending on
 * TPConfig.showFavoriteConfirmDialog, and then call startAddFavorite or startRemoveFavorite. Those
 * methods run the add or remove use case in the fragment's coroutineTarget. When the acting
 * account is the tab's account, they also patch the displayed status and schedule a delayed
 * reload. An account picker lets another Mastodon or Misskey account favourite the status after
 * finding it on that account's server, and Misskey accounts are handed to MkyFavoritePresenter. An
 * AlreadyFavorited result opens a dialog offering removal, which feeds back into the remove path.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonR
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core_fediverse.presenter.MstStatusLookupDelegate
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.FediverseFragmentUtil
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyFavoritePresenter
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstAddFavoriteActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRemoveFavoriteActionUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

/**
 * Bound to one fragment and its TimelineViewModel, and it keeps no state of its own between calls,
 * so a new instance per action behaves the same.
 */
class MstFavoritePresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
) {
    /**
     * Read lazily from the view model on first use, so building the presenter does not touch the
     * view model.
     */
    val logger: MyLogger by lazy {
        viewModel.logger
    }

    private val pagerFragmentViewModel: PagerFragmentViewModelImpl by lazy {
        viewModel.pagerFragmentViewModel
    }

    // "お気に入り"タブから消す, 取得済みデータの場合も DB のデータも削除
    private fun removeFromFavoriteTab(status: Status?) {
        // The non-null assertion throws if status is null, and every caller here passes a non-null
        // status.
        val statusId = status!!.id
        // The id is published before the database step, so listeners are told of the removal even
        // when the tabKey lookup below fails.
        f.mainActivityViewModel.favoriteDataRemoved.call(statusId)

        // DBのデータも削除
        val accountIdWIN = f.accountProvider.mainAccountIdWIN
        // The key comes from a fresh MST_FAVORITE pane description rather than the current tab, so
        // the record is deleted from the favourite pane's store of the main account wherever the
        // removal started.
        val tabKey = PaneInfoImpl(PaneType.MST_FAVORITE).tabKey
        if (tabKey == null) {
            logger.ee("tabKey is null")
            return
        }
        // The record is identified by account, tab key, status id and row type MST_STATUS.
        pagerFragmentViewModel.tabDataStore.deleteStatusRecord(accountIdWIN, tabKey, statusId, RowType.MST_STATUS)
        logger.dd { "removed status in db" }
    }

    private fun replaceTweetToToot(resId: Int): String {
        // requireContext throws if the fragment is no longer attached.
        return SSUtil.replaceToMastodonStyle(f.requireContext(), resId)
    }

    // ステータスは既にお気に入り状態だったので、お気に入り取り消しを選択可能にする
    private fun showAlreadyFavoritedDialog(status: Status, account: TPAccount?) {
        // A null account means the default path, which falls back to the tab's account.
        val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
        // If the fragment has lost its context, no dialog is shown and nothing happens.
        val context = f.safeGetContext() ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.cannot_favorite_duplicate_status_favorite)
        builder.setPositiveButton(CommonR.string.common_ok)
        // The same account, possibly null, is passed on, so the removal targets the account that
        // found the status already favourited.
        builder.setNegativeButton(R.string.menu_remove_favorite_favorite) {
            // お気に入り取り消し
            startRemoveFavorite(status, account)
        }
        // The non-null assertion below throws if the repository has no account for this id.
        val screenNameWIN = f.accountRepository.getAccountByAccountId(accountIdWIN)?.screenNameWIN
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            null,
            screenNameWIN!!,
            ServiceType.Mastodon,
            f
        )
    }

    // お気に入り取消の実行(お気に入り取り消し後、実際に取り消されたか確認する)
    private fun startRemoveFavorite(status: Status, account: TPAccount?) {
        // showToastIfCurrentJobRunning returns true while another job is running, and then the
        // removal is dropped without being queued.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        f.coroutineTarget.launch {
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                val result = MstRemoveFavoriteActionUseCase(viewModel, status, accountIdWIN)
                    .startAsync()

                // The confirmation message is shown for every result type, including
                // AlreadyRemoved, and before the tab is updated.
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdWIN, R.string.destroyed_favorite_message_favorite)
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // On AlreadyRemoved the original status is put back in place of the result's
                    // updatedStatus. Otherwise the server's updated copy replaces it and is
                    // removed from the favourite tab.
                    if (result.type == MstRemoveFavoriteActionUseCase.ResultType.AlreadyRemoved) {
                        FediverseFragmentUtil.replaceMstStatus(viewModel, status)

                        // "お気に入り"タブから消す, 取得済みデータの場合も DB のデータも削除
                        removeFromFavoriteTab(status)
                    } else {
                        val updateStatus = result.updatedStatus
                        FediverseFragmentUtil.replaceMstStatus(viewModel, updateStatus)

                        // "お気に入り"タブから消す, 取得済みデータの場合も DB のデータも削除
                        removeFromFavoriteTab(updateStatus)
                    }
                }

                // Called for any account, even when no list entry was replaced above.
                viewModel.notifyListDataChanged()

                // Reloads only when the tab account removed the favorite.
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // The reload uses the original status id after a delay, to pick up the
                    // server's final state.
                    MstFragmentReloadTootPresenter(viewModel)
                        .startReloadStatusAfterDelaying(status.id, f.tabAccountIdWIN)
                }
                // Inside the try block, so the unread count is not refreshed when the removal
                // throws, unlike startAddFavorite.
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (throwable: Throwable) {
                // Every Throwable from the use case or the UI updates goes to the pager view
                // model's handler.
                f.pagerFragmentViewModel.handleException(throwable)
            }
        }
    }

    /**
     * The default account is the tab's account, and passing null as the account selects it.
     */
    fun addFavoriteWithConfirmDialogIfNeeded(status: Status) {
        // 設定によっては確認ダイアログを表示する
        val confirm = TPConfig.showFavoriteConfirmDialog.value
        if (!confirm) {
            // 確認しない場合は直接実行
            startAddFavorite(status, null)
        } else {
            val builder = MyAlertDialog.Builder(f.activity)
            builder.setMessage(replaceTweetToToot(R.string.favorite_confirm_message_favorite))
            builder.setPositiveButton(CommonR.string.common_yes) { _, _ ->
                // お気に入り実行(規定アカウント)
                startAddFavorite(status, null)
            }
            builder.setNegativeButton(CommonR.string.common_no, null)

            // 複数アカウントを持っている場合はアカウント選択ボタンを表示する
            if (pagerFragmentViewModel.accountRepository.getAccountCount(ServiceType.Mastodon, ServiceType.Misskey) >= 2) {
                builder.setNeutralButton(R.string.choose_account) { _, _ ->
                    // アカウントリストを表示する
                    showAccountListAndFavorite(status)
                }
            }

            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder,
                null,
                pagerFragmentViewModel.tabAccountScreenNameWIN!!,
                ServiceType.Mastodon,
                f
            )
        }
    }

    /**
     * Unlike adding, removal offers no account chooser and always acts as the tab's account.
     */
    fun removeFavoriteWithConfirmDialogIfNeeded(status: Status) {
        // 設定によっては確認ダイアログを表示する
        val confirm = TPConfig.showFavoriteConfirmDialog.value
        if (!confirm) {
            // 確認しない場合は直接実行
            startRemoveFavorite(status, null)
        } else {
            val builder = MyAlertDialog.Builder(f.activity)
            builder.setMessage(replaceTweetToToot(R.string.remove_favorite_confirm_message_favorite))
            builder.setPositiveButton(CommonR.string.common_yes) { _, _ ->
                // お気に入り解除実行(規定アカウント)
                startRemoveFavorite(status, null)
            }

            builder.setNegativeButton(CommonR.string.common_no, null)
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder,
                null,
                f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
                ServiceType.Mastodon,
                f
            )
        }
    }

    fun showAccountListAndFavorite(status: Status) {
        // アカウント選択ダイアログを表示
        val context = f.requireContext()
        // Built from two localized strings joined with a space.
        val title = context.getString(R.string.menu_create_favorite_favorite) + " " + context.getString(R.string.menu_show_account_list)

        // Without a FennoRia activity no picker is shown.
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        // A null mainUseCaseProvider also skips the picker without any message.
        @Suppress("unused")
        fennoRiaActivity
                .mainUseCaseProvider
                ?.showAccountSelectDialog(
                        f.requireActivity(),
                        f.pagerFragmentViewModel.tabAccountIdWIN,
                        listOf(ServiceType.Mastodon, ServiceType.Misskey), null,
                        title,
                        null
                ) { pickedAccount: TPAccount ->
                    val tabAccountInstanceName = f.tabAccountIdWIN.instanceName

                    logger.dd{ "タブインスタンス[$tabAccountInstanceName], 新アカウントのインスタンス[${pickedAccount.instanceName}]" }

                    // The lookup runs in the fragment's lifecycleScope, while the favourite itself
                    // runs later in coroutineTarget through startAddFavorite.
                    f.lifecycleScope.launch {
                        val pickedAccountIdWIN = pickedAccount.accountIdWIN
                        when (pickedAccount.serviceType) {
                            ServiceType.Mastodon -> {
                                // アカウントで指定されたインスタンス上に存在するトゥート
                                val targetStatus = if (tabAccountInstanceName == pickedAccount.instanceName) {
                                    status
                                } else {
                                    val lookupDelegate = MstStatusLookupDelegate(
                                        logger,
                                        context
                                    )
                                    lookupDelegate.findStatusOnOtherInstance(status, pickedAccountIdWIN)
                                }
                                if (targetStatus == null) {
                                    fennoRiaActivity.showSnackbarOrToast(
                                        pickedAccountIdWIN,
                                        f.getString(R.string.toot_not_found_on_instance, pickedAccount.instanceName)
                                    )
                                    return@launch
                                }
                                // ふぁぼってみる
                                startAddFavorite(targetStatus, pickedAccount)
                            }
                            ServiceType.Misskey -> {
                                val lookupDelegate = MkyNoteLookupDelegate(
                                    logger,
                                    context
                                )
                                // Misskey is searched by the status URI, not by id, because the id
                                // is only meaningful on the Mastodon server.
                                val removeFavoriteTargetNote = lookupDelegate.findNoteOnOtherInstance(status.uri, pickedAccountIdWIN)
                                if (removeFavoriteTargetNote == null) {
                                    fennoRiaActivity.showSnackbarOrToast(
                                        pickedAccountIdWIN,
                                        f.getString(R.string.note_not_found_on_server, pickedAccount.instanceName)
                                    )
                                    return@launch
                                }
                                val mkyFavoritePresenter = MkyFavoritePresenter(f, viewModel)
                                // The note and the picked account go to the Misskey presenter,
                                // which does the favouriting and the UI updates.
                                mkyFavoritePresenter.startAddFavorite(removeFavoriteTargetNote, pickedAccount)
                            }
                            // The picker is limited to Mastodon and Misskey, and these branches
                            // complete the exhaustive when over ServiceType.
                            ServiceType.Twitter -> {
                                throw IllegalStateException("Twitter ではお気に入りできません")
                            }
                            ServiceType.Taittsuu -> {
                                throw IllegalStateException("Taittsuu is not supported")
                            }
                            ServiceType.Bluesky -> {
                                throw IllegalStateException("Bluesky is not supported")
                            }
                        }
                    }
                }
    }

    // お気に入り作成の実行(お気に入り作成後、実際に作成されたか確認する)
    fun startAddFavorite(status: Status, account: TPAccount?) {
        // This is the same running-job guard as removal, so a second tap while a job runs only
        // shows the toast.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        f.coroutineTarget.launch {
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN

            try {
                val result = MstAddFavoriteActionUseCase(viewModel, status, accountIdWIN)
                    .startAsync()
                when (result.type) {
                    // The original account argument, possibly null, is passed on, so a removal
                    // chosen there resolves to the same account.
                    MstAddFavoriteActionUseCase.ResultType.AlreadyFavorited -> {
                        // 既にお気に入り済みの場合はお気に入り取り消しを選択可能にする
                        showAlreadyFavoritedDialog(status, account)
                    }
                    MstAddFavoriteActionUseCase.ResultType.Favorited -> {
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            accountIdWIN, R.string.created_favorite_message_favorite)
                        // Only the tab's own account changes what the tab displays. A favourite
                        // made by another account leaves the tab's status as it is.
                        if (accountIdWIN == f.tabAccountIdWIN) {
                            FediverseFragmentUtil.replaceMstStatus(viewModel, result.updatedStatus)
                            // 画面表示更新
                            viewModel.notifyListDataChanged()
                        }

                        // ふぁぼアカウントと登録先カラムのアカウントが同一の場合だけ取得が必要
                        if (accountIdWIN == f.tabAccountIdWIN) {
                            MstFragmentReloadTootPresenter(viewModel)
                                .startReloadStatusAfterDelaying(status.id, f.tabAccountIdWIN)
                        } else {
                            logger.dd { "別アカウントでの操作なので取得し直さない" }
                        }
                    }
                }
            } catch (throwable: Throwable) {
                f.pagerFragmentViewModel.handleException(throwable)
            }
            // Outside the try block, so the unread count is refreshed even when adding failed or
            // the status was already favourited.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
