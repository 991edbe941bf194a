/*
 * Runs retweet and unretweet for a Twitter timeline fragment and opens the quoted-tweet
 * conversation and retweet-user screens. Each retweet entry point picks a route: hand-off to the
 * official app, a direct run, or a yes/no dialog with an optional account chooser. Every in-app
 * route ends in startRetweet or startUnretweet. Each of those two refuses to start while the pager
 * view model reports a running job. Otherwise it runs the action use case in the fragment's
 * coroutine scope and turns the result into a message, a follow-up dialog or a list update, then
 * queues the status for the complementary fetcher and signals an unread count refresh. The
 * fragment f supplies every context, view model, repository and scope used here, and most paths
 * call requireContext or read f.activity, so they expect f to be attached.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DeckType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.shared_core.CustomConsumerKeyUtil
import org.koin.java.KoinJavaComponent
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_tw.timeline.usecase.RetweetActionUseCase
import com.fennoria.pf_tw.timeline.usecase.ShowConversationUseCase
import com.fennoria.pf_tw.timeline.usecase.UnretweetActionUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import twitter4j.Status

/**
 * Keeps no state of its own apart from the lazy logger; every call reads the current tab account,
 * view models and settings from f at that moment.
 */
class TwRetweetPresenter(val f: TwTimelineFragment) {
    internal val logger: MyLogger by lazy { f.logger }

    private fun confirmRetweetWithOfficialAppIfNeeded(proceed: () -> Unit) {
        // Milliseconds since the user last pressed Remember in this dialog, read fresh from
        // TPConfig on each call.
        val elapsed = System.currentTimeMillis() - TPConfig(logger).lastRememberedAtRetweetWithOfficialApp
        logger.dd("elapsedSec[${elapsed / 1000}]")
        // 86400 seconds is 24 hours. For example, a Remember pressed 3 hours ago gives 10800 <
        // 86400, so proceed runs at once. After 25 hours the value is 90000 and the dialog appears
        // again.
        if (elapsed / 1000 < 86400) {
            // 24時間以内はダイアログ表示しない
            logger.ii("1日以上経過していないのでそのまま実行")
            proceed()
            return
        }

        // ダイアログ表示
        val builder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.confirm_retweet_with_official_app)
        // OK proceeds without storing a time, so the dialog keeps appearing on later retweets.
        builder.setPositiveButton(R.string.common_ok) { proceed() }
        // Cancel only closes the dialog; proceed never runs.
        builder.setNegativeButton(R.string.common_cancel)
        // Remember stores the current time, which suppresses this dialog for the next 24 hours,
        // and then proceeds.
        builder.setNeutralButton(R.string.common_remember) {
            TPConfig(logger).lastRememberedAtRetweetWithOfficialApp = System.currentTimeMillis()
            proceed()
        }
        // The tab account's screen name gives the title, with its instance part stripped, and also
        // selects the user icon shown with the dialog.
        val tabAccountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + tabAccountScreenNameWIN?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            tabAccountScreenNameWIN!!,
            ServiceType.Twitter,
            f
        )
    }

    fun retweetWithConfirmDialogIfNeeded() {
        f.logger.dd("RT")
        val currentPositionStatus = f.currentPositionListItem
        // When FragmentUtil finds no status for the item at the current position, nothing happens.
        val target = FragmentUtil.getActualStatusFromListData(currentPositionStatus) ?: return
        retweetWithConfirmDialogIfNeeded(target)
    }

    fun retweetWithConfirmDialogIfNeeded(target: Status?) {
        if (target == null) {
            return
        }
        // With the isついぺんリサーチ() edition or the official-app setting on, the retweet goes to the
        // official app and bypasses the in-app dialog and RetweetActionUseCase entirely.
        if (f.mainActivityViewModel.editionType.isついぺんリサーチ() || TPConfig.useOfficialAppForTweetOperation.value) {
            confirmRetweetWithOfficialAppIfNeeded {
                // Only the tweet id is handed over. No use case runs, so no message, list update
                // or fetcher reservation follows on this path.
                OfficialAppUtil.retweetTweetWithTwitterApp(f.requireContext(), target.id)
            }
            return
        }
        // With the confirm dialog turned off, the retweet runs at once as the tab account, because
        // a null account falls back to f.tabAccountId in startRetweet.
        if (!TPConfig.showRtConfirmDialog.value) {
            // RT実行（確認ダイアログ抑止モード）
            startRetweet(target, null)
        } else {
            // RT実行（確認ダイアログ表示モード）
            retweetWithConfirmDialog(target)
        }
    }

    internal fun reserveComplementaryFetcher(status: Status) {
        // Queues the status id for the complementary fetcher only when no custom consumer key is
        // used (this build has no setting for the fetcher itself) and the fragment is attached to
        // an activity.
        if (!CustomConsumerKeyUtil.isCustomConsumerKeyAvailable) {
            f.activity?.let {
                logger.dd("reserve: ${status.id}")
                // The fetcher is looked up from Koin on every call and receives a one-element id
                // list.
                KoinJavaComponent.get<TweetComplementaryDataFetcher>(TweetComplementaryDataFetcher::class.java).reserve(it, listOf(status.id))
            }
        }
    }

    private fun retweetWithConfirmDialog(actualStatus: Status) {
        // RT実行（確認ダイアログ表示モード）
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.retweet_confirm_message)
        // Yes retweets as the tab account, since the account argument is null.
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            startRetweet(actualStatus, null)
        }
        builder.setNegativeButton(R.string.common_no, null)
        // The account chooser is offered only when at least two Twitter accounts exist; with one
        // account there is nothing to choose.
        if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndRetweet(actualStatus)
            }
        }
        val tabAccountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + tabAccountScreenNameWIN?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            tabAccountScreenNameWIN!!,
            ServiceType.Twitter,
            f
        )
    }

    internal fun showAlreadyRetweetedDialog(target: Status, retweetAccount: TPAccount?) {
        // A null retweetAccount means the tab account made the attempt, so the title and icon name
        // that account.
        val retweetAccountId = retweetAccount?.accountId ?: f.tabAccountId
        // Returns without any dialog when safeGetContext gives null, which matters because this
        // runs at the end of a coroutine.
        val context = f.safeGetContext() ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.cannot_retweet_duplicate_status)
        builder.setPositiveButton(R.string.common_ok)
        // Removing the retweet passes the same retweetAccount, so the unretweet runs as the
        // account that hit the duplicate.
        builder.setNegativeButton(R.string.menu_remove_rt) {
            startUnretweet(target, retweetAccount)
        }
        val account = f.accountRepository.getAccountByAccountId(retweetAccountId.withTwitterInstance)
        val screenNameWIN = account?.screenNameWIN
        builder.setTitle("@" + screenNameWIN?.screenName)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenNameWIN!!, ServiceType.Twitter, f)
    }

    internal fun showBlockedDialog(retweetAccount: TPAccount?) {
        val retweetAccountId = retweetAccount?.accountId ?: f.tabAccountId
        val context = f.safeGetContext() ?: return
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.cannot_retweet_blocked_user)
        builder.setPositiveButton(R.string.common_ok)
        val account = f.accountRepository.getAccountByAccountId(retweetAccountId.withTwitterInstance)
        val screenNameWIN = account?.screenNameWIN
        builder.setTitle("@" + screenNameWIN?.screenName)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenNameWIN!!, ServiceType.Twitter, f)
    }

    private fun startUnretweet(target: Status, retweetAccount: TPAccount?) {
        // Shows a short toast and does nothing while another job of the pager view model is
        // running.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The acting account is resolved inside the coroutine: the chosen account, or the tab
        // account when none was chosen.
        f.coroutineTarget.launch {
            val retweetAccountId = retweetAccount?.accountId ?: f.tabAccountId
            try {
                val actionUseCase = UnretweetActionUseCase(f, target, retweetAccountId)
                val result = actionUseCase.startAsync()
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    retweetAccountId.withTwitterInstance,
                    if (result == UnretweetActionUseCase.Result.AlreadyUnretweeted) {
                        R.string.already_deleted_message
                    } else {
                        R.string.remove_retweeted_message
                    }
                )
                // The fetcher is reserved after any result that did not throw.
                reserveComplementaryFetcher(target)
                // The list is touched only when the acting account is the tab account. An
                // unretweet made by another account leaves this timeline's data as it is.
                if (retweetAccountId == f.tabAccountId) {
                    // 自分自身 => リスト更新
                    val user = target.user
                    logger.dd("リツイート完了 isRetweet[${target.isRetweet}], status.user[@${user?.screenName}]")

                    // 自分のリツイートであれば一覧から削除する
                    if (Twitter4JUtil.isRetweetedByMe(target, retweetAccountId)) {
                        f.viewModel.deleteStatus(target.id.toString(), ListData.Type.TW_STATUS)
                        f.viewModel.notifyListDataChanged()
                    } else {
                        logger.dd("対象がリツイートではないので削除しない")
                    }
                }
            } catch (e: Throwable) {
                // Any throwable from the use case or the follow-up steps ends here and shows the
                // common error only while the fragment is alive.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // Sits outside the try, so the unread count signal fires after both success and
            // failure.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    fun showAccountListAndRetweet(status: Status) {
        // The account picked in the chooser becomes the retweetAccount of the retweet.
        showAccountListFor(R.string.menu_rt) { startRetweet(status, it) }
    }

    private fun showAccountListAndUnretweet(status: Status) {
        showAccountListFor(R.string.menu_remove_rt) { startUnretweet(status, it) }
    }

    /** Shows the Twitter account list titled by the action, and runs the action as the chosen account. */
    private fun showAccountListFor(actionTextId: Int, action: (TPAccount) -> Unit) {
        val context = f.requireContext()
        // The title joins the two strings with a space, for example the retweet label followed by
        // the account-list label.
        val dialogMessage = context.getString(actionTextId) +
                " " + context.getString(R.string.menu_show_account_list)
        // Nothing is shown when fennoRiaActivity or its mainUseCaseProvider is null. The chooser
        // starts with the tab account selected.
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            activity = f.requireActivity(),
            initialAccountIdWIN = f.pagerFragmentViewModel.tabAccountIdWIN,
            serviceType = ServiceType.Twitter,
            title = dialogMessage,
            onSelected = action,
        )
    }

    fun showQuotedTweets(status: Status) {
        ShowConversationUseCase(f).showConversation(status, true)
    }

    fun showRtUsers(status: Status) {
        // キャッシュに積む
        DBCache.sStatusCache.put(status.id, status)
        // RTユーザ一覧画面を開く
        val activityProvider = f.activityProvider
        val context = f.requireContext()
        val launchIntent =
            activityProvider.createMainActivityIntentForTwitter(
                context,
                DeckType.TW_RT_USERS,
                f.tabAccountId
            ).apply {
                // The id travels as a string extra. The full status was put into
                // DBCache.sStatusCache under the same id just before.
                putExtra("TARGET_DATA", "" + status.id)
            }
        // Nothing is launched when fennoRiaActivity or its timelineLauncher is null.
        f.fennoRiaActivity?.timelineLauncher?.launch(launchIntent)
    }

    fun startRetweet(target: Status?, retweetAccount: TPAccount?) {
        target ?: return
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            // The dialogs below receive the raw retweetAccount, which may be null, and fall back
            // to the tab account in the same way.
            val retweetAccountId = retweetAccount?.accountId ?: f.tabAccountId
            try {
                val actionUseCase = RetweetActionUseCase(f, target, retweetAccountId)
                val result = actionUseCase.startAsync()
                // Only three results are handled. Any other result ends silently, with no message
                // and no fetcher reservation.
                when (result) {
                    RetweetActionUseCase.Result.AlreadyRetweeted -> {
                        // A duplicate retweet opens a dialog that offers to remove the existing
                        // retweet.
                        showAlreadyRetweetedDialog(target, retweetAccount)
                    }
                    RetweetActionUseCase.Result.Blocked -> {
                        showBlockedDialog(retweetAccount)
                    }
                    RetweetActionUseCase.Result.Retweeted -> {
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            retweetAccountId.withTwitterInstance,
                            R.string.retweeted_message
                        )
                        reserveComplementaryFetcher(target)
                        // The list is refreshed only for a retweet made as the tab account.
                        if (retweetAccountId == f.tabAccountId) {
                            // 自分自身のRTなのでリスト更新
                            f.logger.dd("RT完了")
                            f.viewModel.notifyListDataChanged()
                        }
                    }
                    else -> {
                        // 何もしない
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // Runs after both success and failure, as in startUnretweet.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Mirrors retweetWithConfirmDialog: Yes unretweets as the tab account, and the account chooser
     * appears only when at least two Twitter accounts exist.
     */
    fun unretweetWithConfirmDialog(target: Status?) {
        target ?: return
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.remove_retweet_confirm_message)
        builder.setPositiveButton(R.string.common_yes, DialogInterface.OnClickListener { _, _ ->
            startUnretweet(target, null)
        })
        builder.setNegativeButton(R.string.common_no, null)
        if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
            builder.setNeutralButton(R.string.choose_account) { _, _ ->
                showAccountListAndUnretweet(target)
            }
        }
        val tabAccountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + tabAccountScreenNameWIN?.stripTwitterInstance)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            tabAccountScreenNameWIN!!,
            ServiceType.Twitter,
            f
        )
    }
}
