/*
 * Adds and removes favorites on Misskey notes shown in a timeline pane. It can ask for
 * confirmation first, and it can act with a different account. The add and remove entry points
 * either run straight away or first show a yes/no dialog. When the user has at least two
 * Misskey/Mastodon accounts, that dialog also gets a "choose account" button. After an account is
 * picked, the note is looked up again on that account's server, and then a coroutine runs the add
 * or remove use case. A removal by the pane's own account also deletes the stored row from the
 * Misskey favorite tab. An add that finds the note already favorited opens a dialog offering
 * removal instead.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core_fediverse.presenter.MstStatusLookupDelegate
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyAddFavoriteActionUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRemoveFavoriteActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstFavoritePresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Note

/**
 * Needs the hosting pager fragment `f` for context, accounts, view models and coroutine scopes,
 * and the timeline view model whose list is refreshed after a removal.
 */
class MkyFavoritePresenter(
    internal val f: PagerFragmentImpl, // for Fragment
    internal val viewModel: TimelineViewModel
) {
    /**
     * Reuses the fragment's logger, read on first access.
     */
    val logger: MyLogger by lazy {
        f.logger
    }
    /**
     * Shared pane view model, used here only for deleting rows from the favorite tab's data store.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl by lazy {
        viewModel.pagerFragmentViewModel
    }

    /**
     * Adds the account chooser only when Misskey plus Mastodon accounts number two or more. With a
     * single account the dialog keeps just yes/no.
     */
    private fun MyAlertDialog.Builder.addMultiAccountFavorite(item: Note) {
        // マルチアカウントお気に入り
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            // 複数アカウントあるときだけメニュー追加
            setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndFavorite(item)
            }
        }
    }

    /**
     * Same two-account threshold as the add case, but the chooser it opens lists Misskey accounts
     * only (see `showAccountListAndRemoveFavorite`).
     */
    private fun MyAlertDialog.Builder.addMultiAccountRemoveFavorite(item: Note, favoriteDataId: String?) {
        // マルチアカウントお気に入り解除
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndRemoveFavorite(item, favoriteDataId)
            }
        }
    }

    /**
     * The prompt is the remove-favorite label and the account-list label joined by one space. Only
     * Misskey accounts are offered, because removal goes through the Misskey use case.
     */
    private fun showAccountListAndRemoveFavorite(note: Note, favoriteDataId: String?) {
        val context = f.requireContext()
        val message = context.getString(R.string.menu_remove_favorite_favorite) + " " + context.getString(
            R.string.menu_show_account_list)
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        fennoRiaActivity.mainUseCaseProvider?.showAccountSelectDialog(
            f.requireActivity(),
            f.pagerFragmentViewModel.tabAccountIdWIN,
            listOf(ServiceType.Misskey),
            null,
            message,
            null
        ) {
            // The tab account is read when the selection callback fires. `findNoteForAccount`
            // needs it to locate the note relative to the tab's instance.
            val currentAccountIdWIN = f.tabAccountIdWIN
            f.lifecycleScope.launch {
                // A null lookup result ends the coroutine without any removal.
                val targetNote = MkyNoteLookupDelegate(logger, context)
                    .findNoteForAccount(note, currentAccountIdWIN, it, fennoRiaActivity) ?: return@launch
                startRemoveFavorite(targetNote, it, favoriteDataId)
            }
        }
    }

    /**
     * Turns a string resource into its Misskey-worded form through `SSUtil`, for example "tweet"
     * wording into "note".
     */
    private fun replaceTweetToNote(msg: Int): String {
        // "つぶやき" → "ノート" の置換
        return SSUtil.replaceToMisskeyStyle(f.requireContext(), msg)
    }

    /**
     * A null id only logs and returns: no event is sent and no row is deleted. Otherwise the
     * removal event is sent first, so listeners hear about it even if the later tab-key check
     * stops the DB delete.
     */
    internal fun removeFromFavoriteTab(favoriteDataId: String?) {
        // null チェック
        if (favoriteDataId == null) {
            logger.ii("favoriteDataId is null")
            return
        }

        // お気に入りタブがある場合はそのタブからも削除
        f.mainActivityViewModel.favoriteDataRemoved.call(favoriteDataId)

        // Fixed to the main account whatever account the pane shows. For that reason the delete
        // below can miss rows stored under other accounts.
        val tabAccountIdWIN = f.accountProvider.mainAccountIdWIN // お気に入りは常にメインアカウント分がDB保存されている
        // Key of a fresh Misskey-favorite pane, so it matches that tab's storage rather than the
        // current pane's.
        val tabKey = PaneInfoImpl(PaneType.MKY_FAVORITE).tabKey
        if (tabKey == null) {
            logger.ee("tabKey is null")
            return
        }

        pagerFragmentViewModel.tabDataStore.deleteStatusRecord(
            tabAccountIdWIN,
            tabKey,
            favoriteDataId,
            RowType.MKY_FAVORITE
        )
        logger.dd { "removed status in db, tabKey[$tabKey], favoriteDataId[$favoriteDataId]" }
    }

    /**
     * Shown after an add attempt reports the note already favorited. With no target account, the
     * tab's account is used for the title. Returns silently if the fragment has no context.
     */
    internal fun showAlreadyFavoritedDialog(note: Note, targetTPAccount: TPAccount?) {
        val accountIdWIN = targetTPAccount?.accountIdWIN ?: f.tabAccountIdWIN
        val context = f.safeGetContext() ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.cannot_favorite_duplicate_status_favorite)
        builder.setPositiveButton(com.fennoria.common.R.string.common_ok)
        // Removes with the same account, but passes no favorite data id. As a result
        // `removeFromFavoriteTab` only logs and deletes no tab row.
        builder.setNegativeButton(R.string.menu_remove_favorite_favorite) {
            // 解除
            startRemoveFavorite(note, targetTPAccount, null)
        }

        val tpAccount = f.accountRepository.getAccountByAccountId(accountIdWIN)
        FragmentUtil.createDialogWithAccountColorAndIcon(
            builder,
            null,
            tpAccount?.screenNameWIN!!,
            ServiceType.Misskey,
            f
        )
    }

    /**
     * Returns at once, without launching anything, when the pane view model reports a job already
     * running.
     */
    private fun startRemoveFavorite(
        note: Note,
        targetTPAccount: TPAccount?,
        favoriteDataId: String?
    ) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        f.coroutineTarget.launch {

            // A null target account means the action runs as the pane's own account.
            val accountIdWIN = targetTPAccount?.accountIdWIN ?: f.tabAccountIdWIN

            // A use case failure is handed to `handleException`, and the coroutine ends before any
            // message or list refresh.
            try {
                MkyRemoveFavoriteActionUseCase(viewModel, note, accountIdWIN).startAsync() // 処理
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
                return@launch
            }
            // Follow-up UI work has its own try block. A failure there is reported the same way
            // and does not undo the removal.
            try {
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.destroyed_favorite_message_favorite)

                // Example: the tab shows account A and the user removed with account B from the
                // chooser. The tab row is kept, but the list and unread count are still refreshed.
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // 表示中のパネルと同じアカウントなら削除
                    removeFromFavoriteTab(favoriteDataId)
                }
                viewModel.notifyListDataChanged()
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
                return@launch
            }
        }

    }

    /**
     * With the confirm setting off, this favorites immediately as the tab account. With it on,
     * only the Yes button (or an account picked via the chooser) starts the add.
     */
    fun addFavoriteWithConfirmDialogIfNeeded(note: Note) {
        fun doAfterListenOK() {
            // お気に入り登録処理
            startAddFavorite(note, null)
        }

        if (!TPConfig.showFavoriteConfirmDialog.value) {
            doAfterListenOK()
        } else {
            // Confirmation Dialog
            val builder = MyAlertDialog.Builder(f.activity)
            // Message wording is converted to Misskey style before display.
            builder.setMessage(replaceTweetToNote(R.string.favorite_confirm_message_favorite))
            builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
                doAfterListenOK()
            }
            builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
            builder.addMultiAccountFavorite(note)
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder,
                null,
                f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
                ServiceType.Misskey,
                f
            )
        }

    }

    /**
     * Mirrors the add flow. Yes removes as the tab account and passes the favorite data id
     * through, so the matching favorite-tab row can be deleted.
     */
    fun removeFavoriteWithConfirmDialogIfNeeded(note: Note, favoriteDataId: String?) {
        fun doAfterListenOK() {
            startRemoveFavorite(note, null, favoriteDataId)
        }

        if (!TPConfig.showFavoriteConfirmDialog.value) {
            doAfterListenOK()
        } else {
            // Confirmation Dialog
            val builder = MyAlertDialog.Builder(f.activity)
            // Message wording is converted to Misskey style before display.
            builder.setMessage(replaceTweetToNote(R.string.remove_favorite_confirm_message_favorite))
            builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
                doAfterListenOK()
            }
            builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
            builder.addMultiAccountRemoveFavorite(note, favoriteDataId)
            FragmentUtil.createDialogWithAccountColorAndIcon(
                builder,
                null,
                f.pagerFragmentViewModel.tabAccountScreenNameWIN!!,
                ServiceType.Misskey,
                f
            )
        }
    }

    //
    // 通常のお気に入り登録・解除
    //

    // お気に入り登録、複数アカウント選択
    fun showAccountListAndFavorite(note: Note) {
        // Both Misskey and Mastodon accounts are offered here, unlike the removal chooser.
        val context = f.requireContext()
        val message = context.getString(R.string.menu_create_favorite_favorite) + " " + context.getString(
            R.string.menu_show_account_list)
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        fennoRiaActivity.mainUseCaseProvider?.showAccountSelectDialog(
            f.requireActivity(),
            f.pagerFragmentViewModel.tabAccountIdWIN,
            listOf(ServiceType.Misskey, ServiceType.Mastodon),
            null,
            message,
            null
        ) {
            val currentAccountIdWIN = f.tabAccountIdWIN
            val currentInstanceName = currentAccountIdWIN.instanceName
            logger.dd { "タブインスタンス[$currentInstanceName], 新アカウントのインスタンス[${it.instanceName}]" }
            // 対象インスタンスのnoteを検索
            f.lifecycleScope.launch {
                // Chooses the route by the picked account's service. Misskey ends up in
                // `startAddFavorite` below. Mastodon is handed off entirely. Twitter, Taittsuu and
                // Bluesky throw `IllegalStateException`.
                val targetNote = when (it.serviceType) {
                    ServiceType.Misskey -> {
                        // Note ids belong to one server, so a note from another instance is looked
                        // up again by its URL before favoriting. When it is not found there, the
                        // user has been told and nothing is favorited.
                        MkyNoteLookupDelegate(logger, context)
                            .findNoteForAccount(note, currentAccountIdWIN, it, fennoRiaActivity) ?: return@launch
                    }

                    ServiceType.Mastodon -> {
                        // MkyNoteをMstStatusに変換してからお気に入り登録処理に回す
                        val lookupDelegate = MstStatusLookupDelegate(logger, context)
                        // For a renote the inner note's URI is used, built against the tab's
                        // instance, so the original post is what gets searched for with the chosen
                        // account.
                        val status =
                            lookupDelegate.findStatusOnOtherInstance(
                                getRenotedNoteOrNote(note).actualUri(currentAccountIdWIN.instanceName),
                                it.accountIdWIN
                            )
                        // The message names the chosen account's instance and is shown for that
                        // account. Nothing is favorited.
                        if (status == null) {
                            fennoRiaActivity.showSnackbarOrToast(
                                it.accountIdWIN,
                                f.getString(R.string.toot_not_found_on_instance, it.instanceName)
                            )
                            return@launch
                        }
                        // The Mastodon presenter does the favoriting itself. The return skips the
                        // Misskey `startAddFavorite` call below.
                        MstFavoritePresenter(f, viewModel).startAddFavorite(status, it)
                        return@launch
                    }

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
                // お気に入り登録処理
                startAddFavorite(targetNote, it)
            }
        }
    }

    /**
     * Guarded by the same running-job check as removal. A null account falls back to the tab
     * account, and `tpAccount` is passed on unchanged to the already-favorited dialog.
     */
    fun startAddFavorite(note: Note, tpAccount: TPAccount?) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        f.coroutineTarget.launch {

            val accountIdWIN = tpAccount?.accountIdWIN ?: f.tabAccountIdWIN

            try {
                val result = MkyAddFavoriteActionUseCase(viewModel, note, accountIdWIN).startAsync() // 処理
                // Favorited shows a confirmation message. AlreadyFavorited opens the dialog whose
                // negative button removes the favorite with the same account.
                when (result.type) {
                    MkyAddFavoriteActionUseCase.ResultType.Favorited -> {
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(accountIdWIN, R.string.created_favorite_message_favorite)
                    }
                    MkyAddFavoriteActionUseCase.ResultType.AlreadyFavorited -> {
                        // すでにお気に入り登録されていました
                        // 別アカウントの場合は見つかる可能性があるのでダイアログで別アカウントによるお気に入りの解除操作を提示する
                        showAlreadyFavoritedDialog(note, tpAccount)
                    }
                }
            } catch (e: Throwable) {
                // Errors are reported but do not return. The unread-count update after this block
                // runs whether the add succeeded, was a duplicate or threw.
                f.pagerFragmentViewModel.handleException(e)
            }

            // notify
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
