/*
 * Handles renoting and unrenoting a Misskey note from a timeline fragment. Public entry points
 * either act at once or show a yes/no dialog, which gains a "choose account" button when two or
 * more Misskey or Mastodon accounts exist. The choose-account path first finds the note as seen
 * from the picked account (a Mastodon status, handed to MstBoostPresenter, or a Misskey note) and
 * then acts. startRenote and startUnrenote refuse to start while the pager's current job runs,
 * call their use case on the fragment's coroutine target, report by snackbar or toast, touch the
 * list only when the acting account is the tab's own, and then fire unreadCountUpdated.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.presenter.MkyNoteLookupDelegate
import com.fennoria.core.presenter.MstStatusLookupDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.isRenote
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyRenoteActionUseCase
import com.fennoria.pf_mky_timeline_fragment.usecase.MkyUnrenoteActionUseCase
import com.fennoria.pf_mst_timeline_fragment.presenter.MstBoostPresenter
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.TPConfig
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch
import misskey4j.entity.Note

/**
 * Holds no state of its own; everything it reads, from accounts to view models and scopes, comes
 * through the fragment f.
 */
class MkyRenotePresenter(private val f: TimelineFragment) {
    /**
     * Read from the fragment on first use, not when the presenter is built.
     */
    private val logger by lazy { f.logger }

    private fun addMultiAccountRenote(builder: MyAlertDialog.Builder, note: Note) {
        val accountCount = f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon)
        // The count covers both services, so one Misskey account plus one Mastodon account already
        // shows the button.
        if (2 <= accountCount) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndRenote(note)
            }
        }
    }

    private fun renoteWithConfirmDialog(note: Note) {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceNotesBoostFavorites(R.string.retweet_confirm_message))
        // A null account makes startRenote fall back to the tab's account.
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            startRenote(note, null)
        }
        builder.setNegativeButton(R.string.common_no, null)
        addMultiAccountRenote(builder, note)

        // The title and the user icon both come from the tab account's screen name.
        val accountUserName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + accountUserName?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, accountUserName!!, ServiceType.Misskey, f)
    }

    /**
     * Every user-facing message in this presenter goes through this before display.
     */
    fun replaceNotesBoostFavorites(resId: Int): String {
        return SSUtil.replaceNotesRenoteFavorites(f.requireContext(), resId)
    }

    private fun startUnrenote(note: Note, account: TPAccount?) {
        // Only one job at a time: while one runs, the user just gets a toast and nothing is
        // started.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // The account id is fixed once at the start of the coroutine and used for the call, the
        // message and the list check alike.
        f.coroutineTarget.launch {
            // アカウント未指定ならタブのアカウントを使う
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN

            // 対象リノートを解除してリストから削除するだけ
            try {
                val result = MkyUnrenoteActionUseCase(
                    f, note, accountIdWIN
                ).startAsync()
                // An AlreadyUnrenoted result shows the already-deleted message; any other result
                // shows the removed message.
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdWIN,
                    if (result == MkyUnrenoteActionUseCase.Result.AlreadyUnrenoted) {
                        f.getString(R.string.already_deleted_message)
                    } else {
                        replaceNotesBoostFavorites(R.string.remove_retweeted_message)
                    }
                )

                // An unrenote done with another account leaves this tab's list untouched, since
                // the list belongs to the tab account.
                if (accountIdWIN == f.tabAccountIdWIN) {
                    logger.dd(
                        "リノート解除完了" +
                                " isRenote[${note.isRenote()}]" +
                                ", status.user[@${note.user?.getScreenNameWithHost()}]"
                    )

                    // 自分のリノートでなければ削除不要
                    if (note.isRenoteByMe(accountIdWIN)) {
                        // The entry is removed by the note's id as a MKY_NOTE item, then the list
                        // is told it changed so the row goes away.
                        f.viewModel.deleteStatus(note.id, ListData.Type.MKY_NOTE)
                        f.viewModel.notifyListDataChanged()
                    } else {
                        logger.dd("対象がリノートではないので削除しない")
                    }
                }
            } catch (t: Throwable) {
                // Any failure, including one thrown by the use case, ends up here instead of
                // escaping the coroutine.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, t)
            }
            // Runs after both success and a caught failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun renoteWithConfirmDialogIfNeeded(note: Note?) {
        note ?: return
        // With the confirm setting off, the renote starts at once with the tab's account.
        if (!TPConfig.showRtConfirmDialog.value) {
            startRenote(note, null)
        } else {
            renoteWithConfirmDialog(note)
        }
    }

    // アカウントを選択してリノート(またはブースト)する
    fun showAccountListAndRenote(note: Note) {
        // Used both for strings and as the context passed to the lookup delegates.
        val activity = f.requireContext()
        val title = replaceNotesBoostFavorites(R.string.menu_rt) + " " +
                activity.getString(R.string.menu_show_account_list)
        // Without a FennoRia activity nothing is shown and no account is chosen.
        f.fennoRiaActivity?.let { tp ->
            tp.mainUseCaseProvider?.showAccountSelectDialog(
                activity,
                f.lifecycleScope,
                f.pagerFragmentViewModel.tabAccountIdWIN,
                listOf(ServiceType.Misskey, ServiceType.Mastodon),
                title = title
            ) { targetAccount ->
                val tabAccountIdWIN = f.tabAccountIdWIN
                // Only logged; the instances are compared nowhere else.
                val tabInstanceName = tabAccountIdWIN.instanceName
                val targetAccountInstanceName = targetAccount.instanceName
                logger.dd("タブインスタンス[$tabInstanceName], 新アカウントのインスタンス[$targetAccountInstanceName]")

                // The lookup runs on the fragment's lifecycleScope, while the renote itself later
                // runs on coroutineTarget inside startRenote or startBoost.
                f.lifecycleScope.launch {
                    val targetAccountIdWIN = targetAccount.accountIdWIN
                    when (targetAccount.serviceType) {
                        ServiceType.Mastodon -> {
                            // The note's URI is resolved against the tab's instance, then searched
                            // for from the target account's instance.
                            val uri = note.actualUri(tabAccountIdWIN.instanceName)
                            val status = MstStatusLookupDelegate(
                                logger,
                                activity
                            ).findStatusOnOtherInstance(uri, targetAccountIdWIN)
                            // If the target instance cannot find the status, the user is told
                            // which instance and nothing is boosted.
                            if (status == null) {
                                val message =
                                    f.getString(R.string.toot_not_found_on_instance, targetAccount.instanceName)
                                tp.showSnackbarOrToast(targetAccountIdWIN, message)
                                return@launch
                            }

                            // ブーストを実行
                            MstBoostPresenter(f).startBoost(status, targetAccount)
                        }
                        ServiceType.Misskey -> {
                            // A null lookup result ends the coroutine without a renote.
                            val targetNote = MkyNoteLookupDelegate(logger, activity)
                                .findNoteForAccount(note, tabAccountIdWIN, targetAccount, tp) ?: return@launch
                            // リノートを実行
                            startRenote(targetNote, targetAccount)
                        }
                        ServiceType.Twitter -> {
                            // The account dialog only offers Misskey and Mastodon, so this branch
                            // throws if reached.
                            throw IllegalStateException("Twitter ではリノート/ブーストできません")
                        }
                    }
                }
            }
        }
    }

    /**
     * Unrenote only offers Misskey accounts, as only there can the note be looked up for
     * startUnrenote.
     */
    private fun showAccountListAndUnrenote(note: Note) {
        val activity = f.requireContext()
        f.fennoRiaActivity?.let { tp ->
            tp.mainUseCaseProvider?.showAccountSelectDialog(
                activity,
                f.lifecycleScope,
                f.pagerFragmentViewModel.tabAccountIdWIN,
                listOf(ServiceType.Misskey),
                title = activity.getString(R.string.menu_show_account_list)
            ) { targetAccount ->
                val tabAccountIdWIN = f.tabAccountIdWIN
                f.lifecycleScope.launch {
                    val targetNote = MkyNoteLookupDelegate(logger, activity)
                        .findNoteForAccount(note, tabAccountIdWIN, targetAccount, tp) ?: return@launch
                    // The note passed on is the one found for the target account, not the one from
                    // this tab.
                    startUnrenote(targetNote, targetAccount)
                }
            }
        }
    }

    fun showRenoteUsers(note: Note) {
        // A new presenter is built for each call.
        ShowMkyRenotedUsersPresenter(f).showRenotedUsers(note)
    }

    fun startRenote(note: Note?, account: TPAccount?) {
        // A null note is ignored silently.
        note ?: return
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            // アカウント未指定ならタブのアカウントを使う
            val accountIdWIN = account?.accountIdWIN ?: f.tabAccountIdWIN

            // リノートを実行
            try {
                // Only a Renoted result gives a message; every other result is silent.
                when (MkyRenoteActionUseCase(
                    f, note, accountIdWIN
                ).startAsync()
                ) {
                    MkyRenoteActionUseCase.Result.Renoted -> {
                        f.mainActivityViewModel
                            .showSnackbarOrToastWithAccountId(
                                accountIdWIN,
                                replaceNotesBoostFavorites(R.string.retweeted_message)
                            )
                        // Unlike unrenote, nothing is removed here; the list is only told to
                        // redraw, and only for the tab account.
                        if (accountIdWIN == f.tabAccountIdWIN) {
                            // リノート完了
                            f.logger.dd("Renote完了")
                            f.viewModel.notifyListDataChanged()
                        }
                    }
                    else -> {
                    }
                }
            } catch (t: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, t)
            }
            // Fired on every path that reached the coroutine, success or failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Unlike renote, unrenote always asks, whatever the confirm setting.
     */
    fun unrenoteWithConfirmDialog(note: Note?) {
        note ?: return
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(replaceNotesBoostFavorites(R.string.remove_retweet_confirm_message))
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            startUnrenote(note, null)
        }
        builder.setNegativeButton(R.string.common_no, null)
        // Same two-account rule as addMultiAccountRenote, but the button opens the unrenote
        // account list.
        if (2 <= f.accountRepository.getAccountCount(ServiceType.Misskey, ServiceType.Mastodon)) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndUnrenote(note)
            }
        }

        val accountUserName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + accountUserName?.stripTwitterInstance)
        // The title and the icon come from the tab account, as in the renote dialog.
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, accountUserName!!, ServiceType.Misskey, f)
    }
}
