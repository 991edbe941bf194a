/*
 * Loads one page of liked tweets for a TimelineFragment through LikeTweetsRepository, using
 * twitter4j Paging, and then runs the same follow-up stages as the home timeline fetch. The fetch
 * goes through SimpleFetcherDelegate with ListData.Type.PAGER. On success the new tweet ids are
 * sent, the timed reply and DM checks run, and the deletable tab record check starts. A throw in
 * any stage shows the common error toast and ends the call.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.repository.LikeTweetsRepository

import twitter4j.Paging

class LikeFetcher(private val fragment: TimelineFragment) {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel
    private val logger = fragment.logger
    /**
     * The logger and paneInfo are taken from the fragment when the fetcher is built, not from the
     * view model.
     */
    private val mPaneInfo = fragment.paneInfo

    suspend fun fetchAsync(paging: Paging, fetch: ScrollPosAfterFetch) {
        // The pane type is read from the fragment on every call, and a mismatch throws to the
        // caller without a toast.
        if (fragment.paneType != PaneType.LIKE) {
            throw IllegalStateException("illegal pane type: ${fragment.paneType}")
        }

        // ------------------------------------------------------------------------------------
        // 取得
        // ------------------------------------------------------------------------------------
        val fetchResultItem = try {
            // The repository is rebuilt for each call and gets the caller's Paging along with the
            // status list from the delegate.
            SimpleFetcherDelegate(fragment).fetchAsync(fetch, ListData.Type.PAGER) { statusList ->
                LikeTweetsRepository(logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope).fetchAsync(
                    mPaneInfo,
                    paging,
                    pagerFragmentViewModel.tabAccountId,
                    statusList
                )
            }
        } catch (e: Throwable) {
            // 共通エラーメッセージの表示
            CoroutineUtil.showCommonTwitterErrorMessageToast(fragment.activity, e)
            return
        }

        // ------------------------------------------------------------------------------------
        // エラー発生時を除く共通処理
        // ------------------------------------------------------------------------------------
        // 未取得ツイートデータ保持タブ向け補完処理
        try {
            // This runs only after a successful fetch, because fetchResultItem exists only then.
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(fetchResultItem.newTweets)
        } catch (e: Throwable) {
            // 共通エラーメッセージの表示
            CoroutineUtil.showCommonTwitterErrorMessageToast(fragment.activity, e)
            return
        }

        // ------------------------------------------------------------------------------------
        // ここで定期チェックを実施
        // ------------------------------------------------------------------------------------
        try {
            // If isHome() is false, the reply and DM loaders are skipped, but the deletable tab
            // record check still runs.
            if (fragment.mainActivityViewModel.isHome()) {
                // 新着リプライを取得する（一定時間経過時のみ）
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(fragment.mainActivityViewModel, fragment.requireContext())

                // 新着DMを取得する（一定時間経過時のみ）
                pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(fragment.mainActivityViewModel, fragment.requireContext())
            }

            // 削除可能なタブレコードのチェックを開始
            fragment.startDeletableTabRecordsChecker(mPaneInfo.tabKey)
        } catch (e: Throwable) {
            // 共通エラーメッセージの表示
            CoroutineUtil.showCommonTwitterErrorMessageToast(fragment.activity, e)
            return
        }
    }
}
