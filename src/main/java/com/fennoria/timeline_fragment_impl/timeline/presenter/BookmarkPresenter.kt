/*
 * Bookmarks or unbookmarks a tweet for a timeline fragment, acting on the retweeted original when
 * the tweet is a retweet. The network call runs in the fragment's coroutine scope, after an OAuth2
 * token check and under a loading indicator. After a successful bookmark in the home deck, if
 * there is no bookmark pane, the user is asked whether to add one, which restarts the activity.
 * After an unbookmark, the tweet's record is dropped from the bookmark tab's store when the tab
 * account did the action, and the list and unread-count observers are notified.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.BookmarkActionUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.UnbookmarkActionUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.yield
import twitter4j.Status

/**
 * Keeps no state of its own; every view model, store and scope is reached through the fragment f.
 */
class BookmarkPresenter(val f: TimelineFragment) {
    val logger by lazy { f.logger }

    /**
     * The removed id is published before the database delete, so observers hear of it even when
     * the delete is skipped below.
     */
    internal fun removeFromBookmarkTab(bookmarkEntityId: Long) {
        f.mainActivityViewModel.bookmarkDataRemoved.value = bookmarkEntityId

        // Bookmarkタブのレコードを DB から削除
        val mainAccountId = f.accountProvider.getMainAccountId()
        val paneKey = PaneInfoImpl(PaneType.BOOKMARK).tabKey
        if (paneKey == null) {
            f.logger.ee("tabKey is null")
            return
        }
        // The record is deleted under the main account id, not the account that did the
        // unbookmark.
        f.tabDataStore.deleteStatusRecord(mainAccountId, paneKey, bookmarkEntityId)
        f.logger.dd("removed status in db")
    }

    internal fun showConfirmToAddBookmarkTab() {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage("ブックマークタブを追加しますか？")
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            // 追加してタブレイアウトをリスタート
            DeckFactory.addBookmarkTabAfterLikeTab(f.mainActivityViewModel.deck)
            // The deck is saved before the restart so the new tab is still there afterwards;
            // currentPage keeps the user on the same page.
            f.mainActivityViewModel.saveDeckIfHome()

            SharedUtil.doRestartFennoRiaActivity(f.requireActivity(), f.mainActivityViewModel.currentPage.value)
        }
        builder.setNegativeButton(R.string.common_no, null as DialogInterface.OnClickListener?)
        val screenName = f.pagerFragmentViewModel.tabAccountScreenName
        builder.setTitle("@$screenName")
        // screenName!! throws if the tab account's screen name is null.
        FragmentUtil.createDialogAndShowDialogWithUserIcon(builder, screenName!!, f)
    }

    private fun startBookmark(element: Status, tpAccount: TPAccount?) {
        // Only one job may run at a time; while one is running, a toast is shown and nothing is
        // started.
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            // Both public callers pass a null account, so the tab's account is the one that acts.
            val accountIdForAction = tpAccount?.accountId ?: f.tabAccountId

            FragmentCoroutineUtil.runWithOAuth2TokenCheck(f) {
                val result = FragmentCoroutineUtil.networkLoading(f) {
                    val useCase = BookmarkActionUseCase(f.pagerFragmentViewModel, element, accountIdForAction)
                    useCase.startAsync()
                }

                // yield lets a coroutine that was cancelled during the network call stop here,
                // before any UI is touched.
                yield()

                // Any other result type shows no message and gives no tab prompt.
                if (result.type == BookmarkActionUseCase.ResultType.Bookmarked) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        accountIdForAction,
                        R.string.bookmarked_message
                    )
                    f.mainActivityViewModel.unreadCountUpdated.call()
                    // The add-tab prompt is offered only in the home deck.
                    if (f.mainActivityViewModel.isHome) {
                        // Bookmarkタブがなければ追加するか確認する
                        val bookmarkPaneInfo = f.mainActivityViewModel.deckValue.firstOrNull {
                            it.type == PaneType.BOOKMARK
                        }
                        if (bookmarkPaneInfo == null) {
                            showConfirmToAddBookmarkTab()
                        }
                    }
                }
            }
        }
    }

    private fun startUnbookmark(element: Status, tpAccount: TPAccount?) {
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(
                f.activity,
                R.string.already_task_running,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        f.coroutineTarget.launch {
            val accountIdForAction = tpAccount?.accountId ?: f.tabAccountId

            FragmentCoroutineUtil.runWithOAuth2TokenCheck(f) {
                // The use case result is not checked, so the message and cleanup below run
                // whenever this block returns normally.
                FragmentCoroutineUtil.networkLoading(f) {
                    val useCase = UnbookmarkActionUseCase(f.pagerFragmentViewModel, element, accountIdForAction)
                    useCase.startAsync()
                }

                yield()

                f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                    accountIdForAction,
                    R.string.unbookmarked_message
                )
                // With a null tpAccount this always holds, so the bookmark tab record is removed.
                if (accountIdForAction == f.tabAccountId) {
                    removeFromBookmarkTab(element.id)
                }
                f.viewModel.notifyListDataChanged()
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
        }
    }

    fun bookmarkWithConfirmDialogIfNeeded(status: Status) {
        // Passes no account, so startBookmark falls back to the tab account.
        val element = status.getRetweetedStatusOrStatus()
        startBookmark(element, null)
    }

    fun unbookmarkWithConfirmDialogIfNeeded(status: Status) {
        val element = status.getRetweetedStatusOrStatus()
        startUnbookmark(element, null)
    }
}
