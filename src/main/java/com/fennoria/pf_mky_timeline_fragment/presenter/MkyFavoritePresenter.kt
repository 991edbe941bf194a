/*
 * Handles adding and removing favorites on Misskey notes shown in a timeline fragment. Either
 * action can run directly or after a confirmation dialog, depending on a config flag. When two or
 * more Misskey or Mastodon accounts exist, the dialog also gets an account-choice button, and the
 * same note is looked up for the chosen account before acting. Both actions stop with a toast
 * while the pager view model reports a running job. Otherwise they run a use case in the
 * fragment's coroutine target and report the outcome through the main activity view model. An
 * "already favorited" result opens a dialog that offers removal instead.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core.presenter.MstStatusLookupDelegate
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyAddFavoriteActionUseCase
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyRemoveFavoriteActionUseCase
import com.fennoria.pf_mst_timeline_fragment.presenter.MstFavoritePresenter
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Note

/**
 * Every dialog, repository, view model and coroutine scope used here comes from the fragment f, so
 * the presenter keeps no state of its own.
 */
class MkyFavoritePresenter(private val f: TimelineFragment) {
    /**
     * Read lazily from the fragment on first use, then reused for every later log call.
     */
    val logger: MyLogger by lazy { f.logger }

    /**
     * The count covers Misskey and Mastodon together, so one account on each service is enough to
     * add the neutral button.
     */
    private fun addMultiAccountFavorite(builder: MyAlertDialog.Builder, note: Note) {
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ -> showAccountListAndFavorite(note) }
        }
    }

    /**
     * The threshold counts Mastodon accounts too, but the picker opened from here lists only
     * Misskey accounts.
     */
    private fun addMultiAccountRemoveFavorite(builder: MyAlertDialog.Builder, note: Note, favoriteDataId: String?) {
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ -> showAccountListAndRemoveFavorite(note, favoriteDataId) }
        }
    }

    /**
     * Returns without showing anything if the activity or its use case provider is missing;
     * requireContext throws if the fragment is detached.
     */
    private fun showAccountListAndRemoveFavorite(note: Note, favoriteDataId: String?) {
        val context = f.requireContext()
        val title = context.getString(R.string.menu_remove_favorite_favorite) +
            " " + context.getString(R.string.menu_show_account_list)
        val tp = f.fennoRiaActivity ?: return
        val mainUseCaseProvider = tp.mainUseCaseProvider ?: return
        mainUseCaseProvider.showAccountSelectDialog(
            context,
            f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountIdWIN,
            listOf(ServiceType.Misskey),
            null,
            title,
            { account ->
                val tabAccountIdWIN = f.tabAccountIdWIN
                // The lookup suspends inside the fragment's lifecycle scope. If it finds no note
                // for the chosen account, the coroutine simply ends and nothing is removed.
                f.lifecycleScope.launch {
                    val foundNote = MkyNoteLookupDelegate(logger, context)
                        .findNoteForAccount(note, tabAccountIdWIN, account, tp) ?: return@launch
                    // Passes the looked-up note, not the original, together with the chosen
                    // account and the caller's row id.
                    startRemoveFavorite(foundNote, account, favoriteDataId)
                }
            }
        )
    }

    /**
     * Keeps the favorite tab in step after a removal: it notifies the view model first, then
     * deletes the stored row.
     */
    private fun removeFromFavoriteTab(favoriteDataId: String?) {
        // Callers that have no row id, such as the already-favorited dialog, pass null here, so
        // only the remote favorite is removed.
        if (favoriteDataId == null) {
            logger.ii("favoriteDataId is null")
            return
        }

        // ViewModel に通知
        f.mainActivityViewModel.favoriteDataRemoved.call(favoriteDataId)

        // DB からも削除
        val accountIdWIN = f.accountProvider.mainAccountIdWIN
        // The key comes from a fresh MKY_FAVORITE pane and is stored under the main account, not
        // the tab account; if no key results, the database is left untouched.
        val tabKey = PaneInfoImpl(PaneType.MKY_FAVORITE).tabKey ?: run {
            logger.ee("tabKey is null")
            return
        }
        // The row is matched by account, tab key, row id and the MKY_FAVORITE row type together.
        f.tabDataStore.deleteStatusRecord(
            accountIdWIN,
            tabKey,
            favoriteDataId,
            RowType.MKY_FAVORITE,
        )
        logger.dd("removed status in db")
    }

    /**
     * Returns whatever SSUtil.replaceNotesRenoteFavorites yields for the resource id, using the
     * fragment's context, which must be attached.
     */
    private fun replaceTweetToNote(stringId: Int): String {
        return SSUtil.replaceNotesRenoteFavorites(f.requireContext(), stringId)
    }

    /**
     * A null account means the tab's own account is shown in the title and used for the removal.
     */
    internal fun showAlreadyFavoritedDialog(note: Note, account: TPAccount?) {
        val tabAccountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN
        // With no context the dialog is silently skipped.
        val context = f.safeGetContext() ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        // already favorited dialog
        builder.setMessage(R.string.cannot_favorite_duplicate_status_favorite)
        builder.setPositiveButton(R.string.common_ok)
        // destroy favorite dialog
        builder.setNegativeButton(R.string.menu_remove_favorite_favorite) {
            // Passes a null row id, so removeFromFavoriteTab logs and skips the local database
            // step.
            startRemoveFavorite(note, account, null)
        }
        // dialog title
        val screenName = f.accountRepository.getAccountByAccountId(tabAccountIdWIN)?.screenNameWIN
        builder.setTitle("@" + screenName?.stripTwitterInstance)
        // The same screen name serves as both the title text and the source of the dialog's user
        // icon.
        val iconProvider = screenName!!
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, iconProvider, ServiceType.Misskey, f)
    }

    /**
     * Mirrors startAddFavorite: it refuses to start while another job is running.
     */
    private fun startRemoveFavorite(note: Note, account: TPAccount?, favoriteDataId: String?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            // Resolved inside the coroutine, so a null account falls back to the tab account
            // current at launch time.
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN

            // お気に入りを削除
            try {
                // If this throws, the catch below shows the error, and the snackbar, tab cleanup,
                // list refresh and unread update are all skipped.
                MkyRemoveFavoriteActionUseCase(f, note, accountIdWIN).startAsync()

                // メッセージ表示
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdWIN,
                    R.string.destroyed_favorite_message_favorite,
                )

                // お気に入りタブからも削除
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // The stored favorite tab belongs to the tab account, so removal through
                    // another account leaves it unchanged.
                    removeFromFavoriteTab(favoriteDataId)
                }

                // リスト更新
                f.viewModel.notifyListDataChanged()

                // On removal the unread count is signalled only on success; startAddFavorite
                // signals it after either outcome.
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // エラーメッセージ表示
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    /**
     * With confirmation turned off, the favorite is added at once as the tab account.
     */
    fun addFavoriteWithConfirmDialogIfNeeded(note: Note) {
        // 確認ダイアログを表示するか
        if (!TPConfig.showFavoriteConfirmDialog.value) {
            // 確認不要＝お気に入り作成
            startAddFavorite(note, null)
            return
        }

        // お気に入り作成の確認

        // ask confirm dialog
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceTweetToNote(R.string.favorite_confirm_message_favorite))
        // Confirming passes a null account, so the tab account is used.
        builder.setPositiveButton(R.string.common_yes) { _, _ -> startAddFavorite(note, null) }
        builder.setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
        // The neutral button is added only when two or more Misskey or Mastodon accounts exist.
        addMultiAccountFavorite(builder, note) // マルチアカお気に入り追加

        // オーナーアイコンを設定する
        val iconProvider = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        // The add title uses screenName while the remove title uses stripTwitterInstance.
        builder.setTitle("@" + iconProvider?.screenName)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, iconProvider!!, ServiceType.Misskey, f)
    }

    /**
     * Same flow as the add variant, but the row id is carried through so the favorite tab can also
     * be cleaned up.
     */
    fun removeFavoriteWithConfirmDialogIfNeeded(note: Note, favoriteDataId: String?) {
        // 確認ダイアログを表示するか
        if (!TPConfig.showFavoriteConfirmDialog.value) {
            // 確認不要＝お気に入り削除
            startRemoveFavorite(note, null, favoriteDataId)
            return
        }

        // ask confirm dialog
        val builder: MyAlertDialog.Builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceTweetToNote(R.string.remove_favorite_confirm_message_favorite))
        builder.setPositiveButton(R.string.common_yes) { _, _ -> startRemoveFavorite(note, null, favoriteDataId) }
        builder.setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
        addMultiAccountRemoveFavorite(builder, note, favoriteDataId)
        // オーナーアイコンを設定する
        val iconProvider = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + iconProvider?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, iconProvider!!, ServiceType.Misskey, f)
    }

    /**
     * Opens a picker over Misskey and Mastodon accounts and favorites the same note through
     * whichever account is chosen.
     */
    fun showAccountListAndFavorite(note: Note) {
        val context = f.requireContext()
        val title = context.getString(R.string.menu_create_favorite_favorite) +
            " " + context.getString(R.string.menu_show_account_list)
        val tp = f.fennoRiaActivity ?: return
        val mainUseCaseProvider = tp.mainUseCaseProvider ?: return
        mainUseCaseProvider.showAccountSelectDialog(
            context,
            f.lifecycleScope,
            f.pagerFragmentViewModel.tabAccountIdWIN,
            listOf(ServiceType.Misskey, ServiceType.Mastodon),
            null,
            title,
            { account ->
                // アカウントが選択された

                val tabAccountIdWIN = f.tabAccountIdWIN
                // The tab and chosen-account instance names are read only for the debug log below.
                val tabInstanceName = tabAccountIdWIN.instanceName
                val clickedAccountInstance = account.instanceName
                logger.dd("タブインスタンス[$tabInstanceName], 新アカウントのインスタンス[${clickedAccountInstance}]")

                f.lifecycleScope.launch {
                    // The branch is chosen by the service of the picked account, not of the tab.
                    when (account.serviceType) {
                        ServiceType.Misskey -> {
                            // A Misskey account first resolves its own copy of the note; if none
                            // is found, the coroutine ends quietly.
                            val foundNote = MkyNoteLookupDelegate(logger, context)
                                .findNoteForAccount(note, tabAccountIdWIN, account, tp) ?: return@launch
                            startAddFavorite(foundNote, account)
                        }
                        // A Mastodon account cannot act on a Misskey note directly, so the note's
                        // URI is resolved against the tab's instance and searched on the chosen
                        // account's instance.
                        ServiceType.Mastodon -> {
                            // リノートの場合はリノート元を使い、タブのインスタンス名から実際のURIを得る
                            val actualUri = note.getRenotedNoteOrNote().actualUri(tabAccountIdWIN.instanceName)

                            // 指定されたアカウントのインスタンス上で同じものを検索
                            val status = MstStatusLookupDelegate(logger, context).findStatusOnOtherInstance(
                                actualUri,
                                account.accountIdWIN,
                            )
                            // A failed search shows a "not found on instance" message that
                            // includes the chosen account's instance name.
                            if (status == null) {
                                tp.showSnackbarOrToast(
                                    account.accountIdWIN,
                                    f.getString(R.string.toot_not_found_on_instance, account.instanceName)
                                )
                            } else {
                                // A found status is passed to the Mastodon presenter, which
                                // applies its own running-job check.
                                MstFavoritePresenter(f).startAddFavorite(status, account)
                            }
                        }
                        // The picker lists only Misskey and Mastodon, so this branch only
                        // completes the when; reaching it throws inside the coroutine.
                        ServiceType.Twitter -> error("Twitter ではお気に入りできません")
                    }
                }
            }
        )
    }

    /**
     * Public entry point used by the dialog buttons and the account picker; a null account means
     * the tab account.
     */
    fun startAddFavorite(note: Note, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            // show already running toast
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // After the try/catch, whatever the result or error, the unread count update is signalled.
        f.coroutineTarget.launch {
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN

            // お気に入りを作成
            try {
                // The result type picks the follow-up step; types other than the two handled below
                // do nothing.
                val result = MkyAddFavoriteActionUseCase(f, note, accountIdWIN).startAsync()
                when (result.type) {
                    // Reopens with the same note and account, so a removal from this dialog
                    // targets the same account.
                    MkyAddFavoriteActionUseCase.ResultType.AlreadyFavorited -> {
                        // already favorited ダイアログ（destroyも可能）
                        showAlreadyFavoritedDialog(note, account)
                    }
                    MkyAddFavoriteActionUseCase.ResultType.Favorited -> {
                        // メッセージ表示
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            accountIdWIN,
                            R.string.created_favorite_message_favorite,
                        )
                    }
                    else -> Unit
                }
            } catch (e: Throwable) {
                // エラーメッセージ表示
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // 未読件数の更新を通知
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
