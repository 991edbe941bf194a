/*
 * Adds or removes a tweet's bookmark and keeps the UI in step. The two public methods unwrap a
 * retweet and call startBookmark or startUnbookmark with no chosen account, so the tab account is
 * used. Each refuses to start while the view model runs a job, then runs the use case on
 * coroutineTarget inside an OAuth2 token check and networkLoading. A successful bookmark shows a
 * message, and on the home deck without a TW_BOOKMARK pane it offers to add one; accepting edits
 * the deck, saves it and restarts the activity. Unbookmarking always reports completion, removes
 * the tweet from the bookmark tab's stored rows when the account matches the tab account, and
 * refreshes the list.
 */
package com.fennoria.pf_tw.timeline.presenter

import android.widget.Toast
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.usecase.BookmarkActionUseCase
import com.fennoria.pf_tw.timeline.usecase.UnbookmarkActionUseCase
import com.fennoria.pf_tw.util.TwFragmentCoroutineUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import twitter4j.Status

class TwBookmarkPresenter(
    private val f: TwTimelineFragment
) {
    /**
     * Created on first use from the fragment's logger.
     */
    val logger: MyLogger by lazy {
        f.logger
    }

    internal fun removeFromBookmarkTab(statusId: Long) {
        // ブックマークタブのDBからステータスを削除する
        f.mainActivityViewModel.bookmarkDataRemoved.value = statusId.toString()
        // The stored row is looked up under the main account, not the tab account.
        val selectedAccountId = f.accountProvider.mainAccountId
        val tabKey = PaneInfoImpl(PaneType.TW_BOOKMARK).tabKey
        // Without a tab key the row stays stored, although the removal has already been published
        // above.
        if (tabKey == null) {
            f.logger.ee("tabKey is null")
            return
        }
        f.tabDataStore.deleteStatusRecord(
            selectedAccountId.withTwitterInstance,
            tabKey,
            statusId.toString(),
            RowType.STATUS
        )
        f.logger.dd("removed status in db")
    }

    internal fun showConfirmToAddBookmarkTab() {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage("ブックマークタブを追加しますか？")
        // Yes adds a bookmark tab after the like tab in the current deck, saves the deck if this
        // is the home deck, then restarts the activity on the current tab.
        builder.setPositiveButton(com.fennoria.pf_tw.R.string.common_yes) { _, _ ->
            // ブックマークタブを追加
            DeckFactory.addBookmarkTabAfterLikeTab(f.mainActivityViewModel.deck)

            // 保存して再起動
            f.mainActivityViewModel.saveDeckIfHome()
            SharedUtil.doRestartFennoRiaActivity(
                f.requireActivity(),
                f.mainActivityViewModel.currentTab
            )
        }
        builder.setNegativeButton(com.fennoria.pf_tw.R.string.common_no, null)

        // 見出しはタブのアカウント
        val accountScreenNameWIN = f.pagerFragmentViewModel.tabAccountScreenNameWIN
        // The title and the icon use the tab account's screen name.
        builder.setTitle("@" + accountScreenNameWIN?.stripTwitterInstance)

        // アカウントのアイコンを表示
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, accountScreenNameWIN!!, ServiceType.Twitter, f)
    }

    // ツイートのブックマークの登録を追加する（ブックマーク済みにする）
    private fun startBookmark(status: Status, selectedBookmarkAccount: TPAccount?) {

        // A running job gets a toast, and no coroutine is launched.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            // 既にタスクが動いている
            Toast.makeText(f.activity, com.fennoria.pf_tw.R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            // A chosen account wins; otherwise the tab account is used, which is always the case
            // here, since both public methods pass null.
            val accountIdWIN = selectedBookmarkAccount?.accountIdWIN ?: f.tabAccountIdWIN

            TwFragmentCoroutineUtil.runWithOAuth2TokenCheck(f) {
                // Twitter API呼び出しをコルーチンで実行
                val result = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    BookmarkActionUseCase(
                        viewModel = f.pagerFragmentViewModel,
                        mStatus = status,
                        mAccountId = accountIdWIN.accountId
                    ).startAsync()
                }

                // yield throws if the coroutine was cancelled during the request, so no UI update
                // follows a cancelled job.
                yield()

                // Only a Bookmarked result gets any feedback; every other result type ends
                // silently.
                when (result.type) {
                    BookmarkActionUseCase.ResultType.Bookmarked -> {
                        // ブックマーク成功
                        f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                            accountIdWIN,
                            com.fennoria.pf_tw.R.string.bookmarked_message
                        )
                        f.mainActivityViewModel.unreadCountUpdated.call()

                        // ブックマークタブがないなら追加を尋ねる
                        if (f.mainActivityViewModel.isHome) {
                            val bookmarkPane = f.mainActivityViewModel.deckValue.firstOrNull { pane ->
                                pane.type == PaneType.TW_BOOKMARK
                            }
                            if (bookmarkPane == null) {
                                showConfirmToAddBookmarkTab()
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    // ツイートブックマークを解除する（非ブックマーク状態にする）
    private fun startUnbookmark(status: Status, selectedBookmarkAccount: TPAccount?) {

        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            // 既にタスクが動いている
            Toast.makeText(f.activity, com.fennoria.pf_tw.R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val accountIdWIN = selectedBookmarkAccount?.accountIdWIN ?: f.tabAccountIdWIN

            TwFragmentCoroutineUtil.runWithOAuth2TokenCheck(f) {
                // The unbookmark result is not inspected; unless an exception escapes, the steps
                // below always run.
                FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    UnbookmarkActionUseCase(
                        f.pagerFragmentViewModel,
                        status,
                        accountIdWIN.accountId
                    ).startAsync()
                }

                yield()

                // 解除完了を通知
                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdWIN,
                    com.fennoria.pf_tw.R.string.unbookmarked_message
                )

                // タブのアカウントと同じならブックマークタブのDBからも削除
                if (accountIdWIN == f.tabAccountIdWIN) {
                    // The stored row is removed only when the acting account is the tab account.
                    removeFromBookmarkTab(status.id)
                }

                // The list and the unread counts refresh after every unbookmark.
                f.viewModel.notifyListDataChanged()
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
        }
    }

    /**
     * Bookmarks the original tweet of a retweet, with no dialog shown first.
     */
    fun bookmarkWithConfirmDialogIfNeeded(status: Status) {
        startBookmark(status.getRetweetedStatusOrStatus(), null)
    }

    /**
     * Removes the bookmark from the original tweet of a retweet, with no dialog shown first.
     */
    fun unbookmarkWithConfirmDialogIfNeeded(status: Status) {
        startUnbookmark(status.getRetweetedStatusOrStatus(), null)
    }
}
