/*
 * Drives liking and unliking a tweet from a Twitter timeline fragment. It chooses between the
 * official app, a direct call or a confirmation dialog, then runs LikeActionUseCase or
 * UnlikeActionUseCase on the fragment's coroutine target. Both start methods refuse with a toast
 * while the pager view model reports a running job. On success the tweet's row in the fragment
 * list is replaced, and only when the acting account is the tab account; an unlike also removes
 * the tweet from the like tab's stored data. Afterwards the tweet is fetched again after a short
 * delay, to refresh its like count and cached complementary data.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.core_tw.util.TwCoroutineRunnerWithProgressDialog
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_tw.timeline.usecase.LikeActionUseCase
import com.fennoria.pf_tw.timeline.usecase.UnlikeActionUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.Status

class TwLikePresenter(private val f: TwTimelineFragment) {
    /**
     * Resolved on first use, so the fragment's logger is read only when a method first logs.
     */
    val logger: MyLogger by lazy {
        f.logger
    }

    /**
     * The dialog is skipped if "remember" was pressed within the last 24 hours. Example:
     * remembered 3600 s ago gives elapsedSec 3600 < 86400, so proceed runs at once. OK proceeds
     * without saving a time, cancel does nothing, and remember saves the current time and
     * proceeds.
     */
    private fun confirmLikeWithOfficialAppIfNeeded(proceed: () -> Unit) {
        var elapsedSec = (System.currentTimeMillis() - TPConfig(logger).lastRememberedAtLikeWithOfficialApp) / 1000
        logger.dd("elapsedSec[$elapsedSec]")
        val secondsOfDay: Long = 24 * 60 * 60
        if (elapsedSec < secondsOfDay) {
            logger.ii("1日以上経過していないのでそのまま実行")
            proceed()
            return
        }

        // ダイアログ表示
        val context = f.requireContext()
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setMessage(R.string.confirm_create_like_with_official_app)
        builder.setPositiveButton(R.string.common_ok) { proceed() }
        builder.setNegativeButton(R.string.common_cancel)
        builder.setNeutralButton(R.string.common_remember) {
            TPConfig(logger).lastRememberedAtLikeWithOfficialApp = System.currentTimeMillis()
            proceed()
        }
        val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        builder.setTitle("@" + screenName?.stripTwitterInstance)

        // アイコン付きダイアログを表示
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, ServiceType.Twitter, f)
    }

    /**
     * The removal event is sent first, so it goes out even when tabKey is null. The database row
     * is deleted from the like tab under the main account id, not under the tab account.
     */
    internal fun removeFromLikeTab(status: Status?) {
        val statusId = status!!.id
        f.mainActivityViewModel.favoriteDataRemoved.call(statusId.toString())
        val accountId = f.accountProvider.mainAccountId
        val tabKey = PaneInfoImpl(PaneType.TW_LIKE).tabKey
        if (tabKey == null) {
            f.logger.ee("tabKey is null")
            return
        }
        f.tabDataStore.deleteStatusRecord(
                accountId.withTwitterInstance, tabKey, statusId.toString(), RowType.STATUS
        )
        f.logger.dd("removed status in db")
    }

    /**
     * Matches only TW_STATUS rows whose id equals the given status's id.
     */
    internal fun replaceStatus(status: Status?) {
        val statusList = f.viewModel.mStatusList
        FragmentUtil.replaceStatus(statusList, { it.type == ListData.Type.TW_STATUS && status != null && it.idAsLong == status.id }, status!!)
    }

    /**
     * Shown when a like finds the tweet already liked. Its negative button unlikes with the same
     * account, or with the tab account when account is null. Without a context, no dialog is
     * shown.
     */
    internal fun showAlreadyLikedDialog(status: Status, account: TPAccount?) {
        val accountId = account?.accountId ?: f.tabAccountId

        val context = f.safeGetContext() ?: return

        // ダイアログ表示
        val builder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setMessage(FavLikeSelector.favOrLike(R.string.cannot_favorite_duplicate_status_favorite))
        builder.setPositiveButton(R.string.common_ok)
        builder.setNegativeButton(
                FavLikeSelector.favOrLike(R.string.menu_remove_favorite_favorite_tw)
        ) { startUnlike(status, account) }

        val titleAccount = f.accountRepository.getAccountByAccountId(accountId.withTwitterInstance)
        val screenName = titleAccount?.screenNameWIN
        builder.setTitle("@" + screenName?.stripTwitterInstance)

        // アイコン付きダイアログを表示
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, ServiceType.Twitter, f)
    }

    /**
     * Runs on lifecycleScope, so the delayed refresh is cancelled together with the fragment's
     * lifecycle. After 100 ms it fetches the tweet again, saves it to the database, and updates
     * only its row.
     */
    internal fun startReloadStatusAfterDelaying(status: Status, tabAccountId: AccountId) {
        f.lifecycleScope.launch {
            logger.dd("start")
            delay(100)

            logger.dd("waken")
            val context = f.safeGetContext() ?: return@launch
            val newStatus = TwCoroutineRunnerWithProgressDialog(context, logger).runWithTwitterInstance(tabAccountId, null, false) { twitter ->
                twitter.showStatus(status.id).also {
                    f.twitterFragmentViewModel.saveToDatabaseForReplaceAction(it!!, f.viewModel)
                }
            }

            if (newStatus != null) {
                logger.dd(
                        "result : [" + status.getRetweetedStatusOrStatus().favoriteCount + "]"
                                + " -> "
                                + "[" + newStatus.getRetweetedStatusOrStatus().favoriteCount + "]"
                )

                // replaceStatus と同じ処理
                val statusList = f.viewModel.mStatusList
                // Searched by the original status id; if the row is gone, for example after the
                // like-tab removal, nothing further happens.
                val found = statusList.indexOfFirst { it.type == ListData.Type.TW_STATUS && it.idAsLong == status.id }
                if (found != -1) {
                    logger.dd("found replace target: $found")
                    FragmentUtil.replaceStatusAt(f.viewModel.mStatusList, found, newStatus)

                    // いいね数表示を増やすため以下のキャッシュを更新
                    (AppCache.sTweetComplementaryDataCache.get(status.getRetweetedStatusOrStatus().id)?.also { complData ->
                        complData.likeCount = newStatus.getRetweetedStatusOrStatus().favoriteCount
                    })

                    // 表示を更新
                    f.viewModel.notifyListDataChangedWithComplementaryRendering(listOf(found))
                }
            }
        }
    }

    /**
     * The snackbar is shown before any list change. For AlreadyUnliked the passed status is
     * written back to the row, otherwise result.updatedStatus is. The refresh always uses the tab
     * account. On error, the unread-count update is skipped.
     */
    private fun startUnlike(status: Status, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        f.coroutineTarget.launch {
            val accountId = account?.accountId ?: f.tabAccountId
            try {
                val result = UnlikeActionUseCase(f, status, accountId).startAsync()
                f.mainActivityViewModel
                    .showSnackbarOrToastWithAccountId(
                        accountId.withTwitterInstance,
                        FavLikeSelector.favOrLike(R.string.destroyed_favorite_message_favorite)
                    )
                if (accountId == f.tabAccountId) {
                    if (result.type == UnlikeActionUseCase.ResultType.AlreadyUnliked) {
                        // もともとfavってない
                        replaceStatus(status)
                        removeFromLikeTab(status)
                    } else {
                        replaceStatus(result.updatedStatus)
                        removeFromLikeTab(result.updatedStatus)
                    }
                }

                f.viewModel.notifyListDataChanged()

                startReloadStatusAfterDelaying(status, f.tabAccountId)
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    /**
     * Checks run in order: the edition check, then the official-app setting (both hand off to the
     * official app), then the confirmation setting. A choose-account button is added only when two
     * or more Twitter accounts exist.
     */
    fun likeWithConfirmDialogIfNeeded(status: Status) {
        if (f.mainActivityViewModel.editionType.isついぺんリサーチ()) {
            // 公式アプリ使用
            confirmLikeWithOfficialAppIfNeeded {
                OfficialAppUtil.likeTweetWithTwitterApp(f.requireContext(), status.id)
            }
            return
        }

        if (TPConfig.useOfficialAppForTweetOperation.value) {
            // 公式アプリ使用
            confirmLikeWithOfficialAppIfNeeded {
                OfficialAppUtil.likeTweetWithTwitterApp(f.requireContext(), status.id)
            }
            return
        }

        if (!TPConfig.showFavoriteConfirmDialog.value) {
            // ダイアログ非表示設定
            startLike(status, null)
        }
        else {
            // ダイアログ表示する
            val builder = MyAlertDialog.Builder(f.activity)
            builder.setMessage(FavLikeSelector.favOrLike(R.string.favorite_confirm_message_favorite_tw))
            builder.setPositiveButton(R.string.common_yes) { _, _ -> startLike(status, null) }
            builder.setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
            if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
                // アカウントが2つ以上ある場合は、アカウント選択ボタンも追加する
                builder.setNeutralButton(R.string.choose_account) { _, _ -> showAccountListAndLike(status) }
            }
            val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
            builder.setTitle("@" + screenName?.screenName)

            // アイコン付きダイアログを表示
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, ServiceType.Twitter, f)
        }
    }

    /**
     * The chosen account is passed to startLike, so list updates run only if it is the tab
     * account.
     */
    fun showAccountListAndLike(status: Status) {
        showAccountListFor(R.string.menu_create_favorite_favorite_tw) { account -> startLike(status, account) }
    }

    /** Shows the Twitter account list titled by the action, and runs the action as the chosen account. */
    private fun showAccountListFor(actionTextId: Int, action: (TPAccount) -> Unit) {
        // アカウント選択ダイアログを表示して正常に選択されたら実行される
        val context = f.requireContext()
        // The message is the action text chosen through FavLikeSelector.favOrLike, a space, and
        // the account-list label. The safe calls below skip the dialog if the activity or provider
        // is null.
        val actionText = context.getString(FavLikeSelector.favOrLike(actionTextId))
        val message = actionText + " " + context.getString(R.string.menu_show_account_list)
        f.fennoRiaActivity?.mainUseCaseProvider?.showAccountSelectDialog(
            f.requireActivity(),
            f.pagerFragmentViewModel.tabAccountIdWIN,
            listOf(ServiceType.Twitter),
            message = message,
            onSelected = action,
        )
    }

    /**
     * AlreadyLiked opens the already-liked dialog. Liked shows a snackbar, updates the row only
     * for the tab account, and schedules the refresh. Other result types do nothing. The
     * unread-count update runs after the try, so it also runs when the like fails.
     */
    fun startLike(status: Status, account: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        f.coroutineTarget.launch {
            val accountId = account?.accountId ?: f.tabAccountId
            try {
                val result = LikeActionUseCase(f, status, accountId).startAsync()
                when (result.type) {
                    LikeActionUseCase.ResultType.AlreadyLiked -> {
                        showAlreadyLikedDialog(status, account)
                    }
                    LikeActionUseCase.ResultType.Liked -> {
                        f.mainActivityViewModel
                            .showSnackbarOrToastWithAccountId(
                                accountId.withTwitterInstance,
                                FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite)
                            )
                        if (accountId == f.tabAccountId) {
                            replaceStatus(result.updatedStatus)
                            f.viewModel.notifyListDataChanged()
                        }

                        startReloadStatusAfterDelaying(status, f.tabAccountId)
                    }
                    else -> {}
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    private fun showAccountListAndUnlike(status: Status) {
        showAccountListFor(R.string.menu_remove_favorite_favorite_tw) { account -> startUnlike(status, account) }
    }

    /**
     * Unlike has no official-app path: it goes straight to the confirmation setting.
     */
    fun unlikeWithConfirmDialogIfNeeded(status: Status) {
        if (!TPConfig.showFavoriteConfirmDialog.value) {
            // ダイアログ非表示設定
            startUnlike(status, null)
        }
        else {
            // ダイアログ表示する
            val builder = MyAlertDialog.Builder(f.activity)
            builder.setMessage(FavLikeSelector.favOrLike(R.string.remove_favorite_confirm_message_favorite_tw))
            builder.setPositiveButton(R.string.common_yes) { _, _ -> startUnlike(status, null) }
            builder.setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
            if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
                // アカウントが2つ以上ある場合は、アカウント選択ボタンも追加する
                builder.setNeutralButton(R.string.choose_account) { _, _ -> showAccountListAndUnlike(status) }
            }
            val screenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN
            builder.setTitle("@" + screenName?.stripTwitterInstance)

            // アイコン付きダイアログを表示
            FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, ServiceType.Twitter, f)
        }
    }
}
