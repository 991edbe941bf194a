/*
 * Adds and removes favorites on Mastodon statuses shown in a timeline fragment, with an optional
 * confirmation dialog controlled by a config flag. The add and remove paths both refuse to start
 * while the pager reports a running job. Otherwise they run a use case in the fragment's coroutine
 * target. When the acting account is the tab's own account, they patch the in-memory status list
 * and schedule a delayed reload of that status; removal also deletes the row from the favorites
 * tab's stored data. Favoriting from another account first goes through an account picker, which
 * looks up the same post on the chosen account's server before favoriting it there.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core.presenter.MstStatusLookupDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mky_timeline_fragment.presenter.MkyFavoritePresenter
import com.fennoria.pf_mst_timeline_fragment.usecase.MstAddFavoriteActionUseCase
import com.fennoria.pf_mst_timeline_fragment.usecase.MstRemoveFavoriteActionUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status

@Suppress("MemberVisibilityCanBePrivate")
class MstFavoritePresenter(val f: TimelineFragment) {
    /**
     * Resolved lazily from the fragment on first use, so the presenter shares the fragment's
     * logger.
     */
    val logger: MyLogger by lazy { f.logger }

    /**
     * Notifies the main activity before touching storage, so the notification is sent even if the
     * tab key turns out to be null and the database delete is skipped. The row is deleted under
     * the main account's id, not the tab account's.
     */
    private fun removeFromFavoriteTab(status: Status?) {
        // MainActivityにお気に入り解除を通知
        val statusId = status!!.id
        f.mainActivityViewModel.favoriteDataRemoved.call(statusId)

        val accountIdWIN = f.accountProvider.getMainAccountIdWIN()

        // The key comes from a fresh pane info for the Mastodon favorite pane type, not from this
        // fragment's own tab.
        val tabId = PaneInfoImpl(PaneType.MST_FAVORITE).tabKey
        if (tabId == null) {
            logger.ee("tabKey is null")
            return
        }
        f.tabDataStore.deleteStatusRecord(accountIdWIN, tabId, statusId, RowType.MST_STATUS)
        logger.dd("removed status in db")
    }

    /**
     * Swaps the given status into the list entry whose type is MST_STATUS and whose id matches it;
     * other row types with the same id are left alone.
     */
    private fun replaceStatus(status: Status?) {
        FragmentUtil.replaceMstStatus(
            f.viewModel.mStatusList,
            { it.type == ListData.Type.MST_STATUS && it.id == status?.id }, status!!
        )
    }

    /**
     * Rewrites the message text for a resource id through SSUtil; requireContext throws if the
     * fragment is not attached.
     */
    private fun replaceTweetToToot(resId: Int): String {
        return SSUtil.replaceTootsBoostFavorites(f.requireContext(), resId)
    }

    /**
     * Shown when adding reports the status is already favorited. Its negative button starts
     * removal with the same account that tried the add. The title comes from the screen name of
     * the account looked up by id, falling back to the tab account when none was given.
     */
    private fun showAlreadyFavoritedDialog(status: Status, account: TPAccount?) {
        val accountIdWIN = (account?.accountIdWIN ?: f.tabAccountIdWIN)
        val context = f.safeGetContext() ?: return
        val ib = context.createIconAlertDialogBuilderFromIconProvider()
        ib.setMessage(R.string.cannot_favorite_duplicate_status_favorite)
        ib.setPositiveButton(R.string.common_ok)
        ib.setNegativeButton(R.string.menu_remove_favorite_favorite) {
            startRemoveFavorite(status, account)
        }
        val account1: TPAccount? = f.accountRepository.getAccountByAccountId(accountIdWIN)
        val screenName = account1?.screenNameWIN
        ib.setTitle("@" + screenName?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(ib, screenName!!, ServiceType.Mastodon, f)
    }

    /**
     * A null account means the tab's account. The busy check runs on the caller's thread before
     * any coroutine is launched.
     */
    private fun startRemoveFavorite(status: Status, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val accountIdWIN = (account?.accountIdWIN ?: f.tabAccountIdWIN)
            try {
                val actionUseCase = MstRemoveFavoriteActionUseCase(f, status, accountIdWIN)
                val result = actionUseCase.startAsync()

                // スナックバー表示
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdWIN,
                    R.string.destroyed_favorite_message_favorite
                )

                // タブのアカウントでの操作のときだけリストとDBに反映する
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // When the server says the favorite was already gone, the caller's status is
                    // written back instead of the use case's updated status.
                    if (result.type == MstRemoveFavoriteActionUseCase.ResultType.AlreadyRemoved) {
                        replaceStatus(status)
                        removeFromFavoriteTab(status)
                    } else {
                        replaceStatus(result.updatedStatus)
                        removeFromFavoriteTab(result.updatedStatus)
                    }
                }
                // Runs for any account, so the list redraws even when only the snackbar changed.
                f.viewModel.notifyListDataChanged()

                // タブのアカウントでの操作のときだけリロードする
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // Reloads by the original status id after a delay, so the row picks up the
                    // server's final state.
                    MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(
                        status.id,
                        f.tabAccountIdWIN
                    )
                }

                // Only reached when nothing above threw; on failure the catch skips the
                // unread-count signal.
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // Any failure from the use case or the follow-up steps goes to the shared error
                // helper.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    /**
     * With the flag off, removal starts at once with the tab account. With it on, only "yes"
     * removes and "no" just closes the dialog.
     */
    fun removeFavoriteWithConfirmDialogIfNeeded(status: Status) {
        val confirm = TPConfig.showFavoriteConfirmDialog.value
        if (!confirm) {
            startRemoveFavorite(status, null)
        } else {
            val builder = MyAlertDialog.Builder(f.activity)
            //ダイアログの内容
            builder.setMessage(replaceTweetToToot(R.string.remove_favorite_confirm_message_favorite))
            builder.setPositiveButton(R.string.common_yes) { _, _ ->
                //"はい"ボタンが押されたときの処理
                startRemoveFavorite(status, null)
            }
            //ダイアログの"いいえ"ボタンが押されたときの処理
            builder.setNegativeButton(R.string.common_no, null)
            // The title and user icon use the tab account's screen name.
            val screenName = f.pagerFragmentViewModel.getTabAccountScreenNameWIN()
            builder.setTitle("@" + screenName?.stripTwitterInstance)
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, ServiceType.Mastodon, f)
        }
    }

    /**
     * Builds a combined "favorite + account list" title and returns silently when the fragment has
     * no host activity. It offers Mastodon and Misskey accounts and hands the picked one to
     * onAccountSelected.
     */
    fun showAccountListAndFavorite(status: Status) {
        val context = f.requireContext()
        val title = context.getString(R.string.menu_create_favorite_favorite) +
                " " + context.getString(R.string.menu_show_account_list)
        val tp = f.fennoRiaActivity ?: return
        tp.mainUseCaseProvider?.showAccountSelectDialog(
            context,
            f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountIdWIN,
            listOf(ServiceType.Mastodon, ServiceType.Misskey),
            null,
            title
        ){
            onAccountSelected(context, status, it, tp)
        }
    }

    /**
     * The instance names of the tab account and the chosen account decide whether the status must
     * be looked up again.
     */
    private fun onAccountSelected(context: Context, status: Status, selectedAccount: TPAccount, tp: FennoRiaInterface) {
        val tabInstanceName = f.tabAccountIdWIN.instanceName
        logger.dd("タブインスタンス[$tabInstanceName], 新アカウントのインスタンス[${selectedAccount.instanceName}]")

        f.lifecycleScope.launch {
            val accountIdWIN = selectedAccount.accountIdWIN
            val statusOnServer: Status? = when (selectedAccount.serviceType) {
                ServiceType.Mastodon -> {
                    // Status ids are per instance, so a different instance needs a lookup; on the
                    // same instance the given status is used as is.
                    if (tabInstanceName != selectedAccount.instanceName) {
                        MstStatusLookupDelegate(logger, context).findStatusOnOtherInstance(
                            status,
                            accountIdWIN
                        )
                    } else {
                        status
                    }
                }

                // Misskey needs a note rather than a status. The note is found by the status URI,
                // favorited through the Misskey presenter, and the coroutine returns so the
                // Mastodon step below is skipped.
                ServiceType.Misskey -> {
                    val note =
                        MkyNoteLookupDelegate(logger, context).findNoteOnOtherInstance(
                            status.uri,
                            accountIdWIN
                        )
                    if (note == null) {
                        tp.showSnackbarOrToast(
                            accountIdWIN,
                            f.getString(
                                R.string.note_not_found_on_server,
                                selectedAccount.instanceName
                            )
                        )
                    } else {
                        MkyFavoritePresenter(f).startAddFavorite(note, selectedAccount)
                    }
                    return@launch
                }

                ServiceType.Twitter -> {
                    // Thrown inside the launched coroutine; nothing in this block catches it.
                    throw IllegalStateException("Twitter ではお気に入りできません")
                }

                else -> return@launch
            }
            // Null means the lookup found no matching status on the chosen instance, so the user
            // is told which instance failed.
            if (statusOnServer == null) {
                tp.showSnackbarOrToast(
                    accountIdWIN,
                    f.getString(
                        R.string.toot_not_found_on_instance,
                        selectedAccount.instanceName
                    )
                )
            } else {
                startAddFavorite(statusOnServer, selectedAccount)
            }
        }
    }

    /**
     * A null account means the tab's account; the account id is resolved inside the coroutine.
     */
    fun startAddFavorite(status: Status, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val accountIdWIN = (account?.accountIdWIN ?: f.tabAccountIdWIN)
            try {
                val actionUseCase = MstAddFavoriteActionUseCase(f, status, accountIdWIN)
                val result = actionUseCase.startAsync()

                // Only Favorited and AlreadyFavorited are acted on; any other result type does
                // nothing here.
                when (result.type) {
                    MstAddFavoriteActionUseCase.ResultType.Favorited -> {
                        // Success: お気に入りしたときの処理

                        // スナックバー表示
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            accountIdWIN,
                            R.string.created_favorite_message_favorite
                        )

                        // Favoriting from another account leaves this tab's list untouched,
                        // because its copy of the status reflects the tab account's state.
                        if (accountIdWIN == f.tabAccountIdWIN) {
                            val favotited = result.updatedStatus
                            replaceStatus(favotited)
                            f.viewModel.notifyListDataChanged()
                        }

                        // タブのアカウントでの操作のときだけリロードする
                        if (accountIdWIN == f.tabAccountIdWIN) {
                            MstFragmentReloadTootPresenter(f).startReloadStatusAfterDelaying(
                                status.id,
                                f.tabAccountIdWIN
                            )
                        } else {
                            logger.dd("別アカウントでの操作なので取得し直さない")
                        }
                    }

                    // Passes the original account, possibly null, so a follow-up removal acts for
                    // the same account.
                    MstAddFavoriteActionUseCase.ResultType.AlreadyFavorited -> {
                        showAlreadyFavoritedDialog(status, account)
                    }

                    else -> {
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // Outside the try, so the unread-count signal fires even after an error, unlike the
            // remove path.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Mirrors the remove flow, but can also offer favoriting from a different account.
     */
    fun addFavoriteWithConfirmDialogIfNeeded(status: Status) {
        // 確認ダイアログを出すか
        val needConfirm = TPConfig.showFavoriteConfirmDialog.value
        if (!needConfirm) {
            startAddFavorite(status, null)
        } else {
            val builder = MyAlertDialog.Builder(f.activity)
            // ダイアログの内容
            builder.setMessage(replaceTweetToToot(R.string.favorite_confirm_message_favorite))
            builder.setPositiveButton(R.string.common_yes) { _, _ ->
                // "はい"ボタンが押されたときの処理
                startAddFavorite(status, null)
            }
            // ダイアログの"いいえ"ボタンが押されたときの処理
            builder.setNegativeButton(R.string.common_no, null)

            // アカウント選択も追加
            if (f.accountRepository
                    .getAccountCount(arrayOf(ServiceType.Mastodon, ServiceType.Misskey)) >= 2
            ) {
                // Added only when at least two Mastodon or Misskey accounts exist; with one
                // account there is nothing to choose.
                builder.setNeutralButton(R.string.choose_account) { _, _ ->
                    // アカウント選択ダイアログを出して選択後にお気に入りする
                    showAccountListAndFavorite(status)
                }
            }
            val screenName = f.pagerFragmentViewModel.getTabAccountScreenNameWIN()
            // Unlike the remove dialog, the title uses the screenName property instead of
            // stripTwitterInstance.
            builder.setTitle("@" + screenName?.screenName)
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, ServiceType.Mastodon, f)
        }
    }
}
