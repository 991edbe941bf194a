/*
 * Handles renote and unrenote of Misskey notes from a timeline fragment. For renote,
 * renoteWithConfirmDialogIfNeeded either calls startRenote directly or shows a dialog. The
 * dialog's neutral button opens an account chooser, which finds the note for the chosen Misskey or
 * Mastodon account before renoting or boosting. Unrenote always asks first and offers the same
 * account chooser, limited to Misskey. Both start methods refuse to run while another fragment job
 * is running, report the outcome in a snackbar or toast, and refresh the list only when the acting
 * account is the tab's own account.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core_fediverse.presenter.MstStatusLookupDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRenoteActionUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyUnrenoteActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstBoostPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.Note

/**
 * Holds no mutable state; every call reads the fragment, its view models and the config at the
 * time it runs, and inChannel is fixed per instance.
 */
class MkyRenotePresenter(
    internal val f: PagerFragmentImpl,
    internal val viewModel: TimelineViewModel,
    internal val inChannel: Boolean,
) {

    /**
     * Lazy, so the fragment's logger is only read on first use.
     */
    internal val logger: MyLogger by lazy { f.logger }

    /**
     * Adds the account chooser button only when at least two Misskey or Mastodon accounts exist in
     * total; for example, one Misskey account plus one Mastodon account counts as 2 and shows the
     * button.
     */
    private fun addMultiAccountRenote(dialogBuilder: MyAlertDialog.Builder, status: Note) {
        val mkyAccountCount = f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon)
        if (mkyAccountCount >= 2) {
            dialogBuilder.setNeutralButton(R.string.choose_account) { _, _ ->
                // アカウントリストダイアログを表示してリノート
                showAccountListAndRenote(status)
            }
        }
    }

    /**
     * The Yes button passes a null account, so startRenote falls back to the tab's account.
     */
    private fun renoteWithConfirmDialog(status: Note) {
        val dialogBuilder = MyAlertDialog.Builder(f.activity)
        // Channel renotes get their own confirmation text; both texts are converted to Misskey
        // wording.
        val message = if (inChannel) {
            replaceNotesBoostFavorites(R.string.renote_in_channel_confirm_message)
        } else {
            replaceNotesBoostFavorites(R.string.retweet_confirm_message)
        }
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
            startRenote(status, null)
        }
        dialogBuilder.setNegativeButton(com.fennoria.common.R.string.common_no, null)

        // Channel renotes never offer another account; only the tab's account can renote here.
        if (!inChannel) {
            // 複数アカウント対応
            addMultiAccountRenote(dialogBuilder, status)
        }

        // The tab's screen name must be set, because the !! below throws when it is null.
        val accountName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        // Hands the built dialog, the tab's screen name and the Misskey service type to
        // FragmentUtil, which creates the dialog.
        FragmentUtil.createDialogWithAccountColorAndIcon(
            dialogBuilder,
            null,
            accountName!!,
            ServiceType.Misskey,
            f
        )
    }

    /**
     * Uses requireContext, so it throws if the fragment is not attached to a context.
     */
    internal fun replaceNotesBoostFavorites(stringId: Int): String {
        return SSUtil.replaceToMisskeyStyle(f.requireContext(), stringId)
    }

    /**
     * A null note is ignored. The showRtConfirmDialog setting decides whether the user is asked
     * before renoting.
     */
    fun renoteWithConfirmDialogIfNeeded(status: Note?) {
        status ?: return
        if (!TPConfig.showRtConfirmDialog.value) {
            // 確認ダイアログなし
            startRenote(status, null)
        } else {
            // 確認ダイアログあり
            renoteWithConfirmDialog(status)
        }
    }

    /**
     * Each early return leaves silently, with no dialog and no message.
     */
    fun showAccountListAndRenote(note: Note) {
        val context = f.requireContext()
        val title = replaceNotesBoostFavorites(R.string.menu_rt) + " " +
                context.getString(R.string.menu_show_account_list)
        // The account chooser needs the activity and its use case provider; if either is null,
        // nothing happens.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val mainUseCaseProvider = fennoRiaActivity.mainUseCaseProvider ?: return
        mainUseCaseProvider.showAccountSelectDialog(
            activity = f.requireActivity(),
            initialAccountIdWIN = f.pagerFragmentViewModel.tabAccountIdWIN,
            limitToServiceTypeList = listOf(ServiceType.Misskey, ServiceType.Mastodon),
            title = title,
        ) { account ->
            val tabAccountIdWIN = f.tabAccountIdWIN
            // The tab's account is read once, before the coroutine starts, and used for both the
            // comparison and the URI.
            val tabInstanceName = tabAccountIdWIN.instanceName
            // The list passed to the chooser limits it to Misskey and Mastodon accounts, so only
            // those two branches below are expected.
            logger.dd { "タブインスタンス[${tabInstanceName}], 新アカウントのインスタンス[${account.instanceName}]" }

            // Runs in the fragment's lifecycleScope, so the lookup is cancelled when that
            // lifecycle is destroyed.
            f.lifecycleScope.launch {
                val accountIdWIN = account.accountIdWIN
                when (account.serviceType) {
                    // Misskey targets are renoted by startRenote with the chosen account, so the
                    // tab's list is refreshed only if that account is the tab's account.
                    ServiceType.Misskey -> {
                        // Notes from another server must first be found on the selected account's
                        // own server. When none is found there, that account is told and nothing
                        // is renoted.
                        val targetNote = MkyNoteLookupDelegate(logger, context)
                            .findNoteForAccount(note, tabAccountIdWIN, account, fennoRiaActivity) ?: return@launch
                        startRenote(targetNote, account)
                    }

                    ServiceType.Mastodon -> {
                        // Mastodon has no note id to reuse, so the note's actual URI, resolved
                        // against the tab's instance, is searched from the chosen account.
                        val targetStatus = MstStatusLookupDelegate(logger, context).findStatusOnOtherInstance(
                            note.actualUri(tabAccountIdWIN.instanceName),
                            accountIdWIN
                        )
                        // The not-found message names the chosen account's instance and is shown
                        // for that account; no boost is made.
                        if (targetStatus == null) {
                            // エラー
                            val message = f.getString(R.string.toot_not_found_on_instance, account.instanceName)
                            fennoRiaActivity.showSnackbarOrToast(accountIdWIN, message)
                            return@launch
                        }
                        // 対象アカウントの環境で見つかった
                        // ブースト/リノートを実行する
                        MstBoostPresenter(viewModel).startBoost(targetStatus, account)
                    }

                    // These service types cannot renote; if one reaches here, the exception is
                    // thrown inside the coroutine.
                    ServiceType.Twitter -> {
                        throw IllegalStateException("Twitter ではリノート/ブーストできません")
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

    /**
     * Delegates to a new ShowMkyRenotedUsersPresenter for each call.
     */
    fun showRenoteUsers(note: Note) {
        ShowMkyRenotedUsersPresenter(f, viewModel).showRenotedUsers(note)
    }

    fun startRenote(status: Note?, actionAccount: TPAccount?) {
        if (status == null) {
            return
        }
        // If another job is running, a toast is shown instead and nothing starts.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            // A null account means the tab's own account acts.
            val actionAccountIdWIN = actionAccount?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                // Only the Renoted result is handled; any other result shows no message and does
                // not refresh the list.
                when (MkyRenoteActionUseCase(viewModel, status, actionAccountIdWIN, inChannel).startAsync()) {
                    MkyRenoteActionUseCase.Result.Renoted -> {
                        // 確定
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            actionAccountIdWIN,
                            replaceNotesBoostFavorites(R.string.retweeted_message)
                        )

                        // A renote made by another account does not change this tab's list, so it
                        // is only refreshed when the tab's account acted.
                        if (actionAccountIdWIN == f.tabAccountIdWIN) {
                            // タブのアカウントでリノートした場合はリストを更新
                            f.logger.dd { "Renote完了" }
                            viewModel.notifyListDataChanged()
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failure is passed to the fragment's handler; the unread count signal below
                // still fires.
                f.pagerFragmentViewModel.handleException(e)
            }
            // Called after both success and failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Same guard and account fallback as startRenote; the note is non-null here.
     */
    private fun startUnrenote(status: Note, actionAccount: TPAccount?) {
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }
        f.coroutineTarget.launch {
            val actionAccountIdWIN = actionAccount?.accountIdWIN ?: f.tabAccountIdWIN
            try {
                val result = MkyUnrenoteActionUseCase(viewModel, status, actionAccountIdWIN).startAsync()
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    actionAccountIdWIN,
                    if (result == MkyUnrenoteActionUseCase.Result.AlreadyUnrenoted) {
                        f.getString(R.string.already_deleted_message)
                    } else {
                        // 確定
                        replaceNotesBoostFavorites(R.string.remove_retweeted_message)
                    }!!
                )

                // The list is only changed when the tab's own account unrenoted.
                if (actionAccountIdWIN == f.tabAccountIdWIN) {
                    logger.dd { "リノート解除完了 isRenote[${status.isRenote}], status.user[@${status.user?.getScreenNameWithHost()}]" }
                    // The item is removed only when it is a renote made by the acting account;
                    // unrenoting from the original note leaves that item in place.
                    if (status.isRenoteByMe(actionAccountIdWIN)) {
                        viewModel.deleteStatus(status.id, ListData.Type.MKY_NOTE)
                        viewModel.notifyListDataChanged()
                    } else {
                        logger.dd { "対象がリノートではないので削除しない" }
                    }
                }
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Unlike renote, this always asks for confirmation, whatever the showRtConfirmDialog setting.
     */
    fun unrenoteWithConfirmDialog(status: Note?) {
        status ?: return
        val dialogBuilder = MyAlertDialog.Builder(f.activity)
        dialogBuilder.setMessage(replaceNotesBoostFavorites(R.string.remove_retweet_confirm_message))
        dialogBuilder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _, _ ->
            startUnrenote(status, null)
        }
        dialogBuilder.setNegativeButton(com.fennoria.common.R.string.common_no, null)

        // 複数アカウント対応
        if (f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon) >= 2) {
            dialogBuilder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndUnrenote(status)
            }
        }

        val accountName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        FragmentUtil.createDialogWithAccountColorAndIcon(
            dialogBuilder,
            null,
            accountName!!,
            ServiceType.Misskey,
            f,
        )
    }

    /**
     * The title here has no renote prefix, and only Misskey accounts can be chosen.
     */
    private fun showAccountListAndUnrenote(note: Note) {
        val context = f.requireContext()
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val mainUseCaseProvider = fennoRiaActivity.mainUseCaseProvider ?: return
        mainUseCaseProvider.showAccountSelectDialog(
            activity = f.requireActivity(),
            initialAccountIdWIN = f.pagerFragmentViewModel.tabAccountIdWIN,
            limitToServiceTypeList = listOf(ServiceType.Misskey),
            title = context.getString(R.string.menu_show_account_list),
        ) { account ->
            val tabAccountIdWIN = f.tabAccountIdWIN
            // If the note cannot be found for the chosen account, the coroutine ends and nothing
            // is unrenoted.
            f.lifecycleScope.launch {
                val targetNote = MkyNoteLookupDelegate(logger, context)
                    .findNoteForAccount(note, tabAccountIdWIN, account, fennoRiaActivity) ?: return@launch
                startUnrenote(targetNote, account)
            }
        }
    }
}
