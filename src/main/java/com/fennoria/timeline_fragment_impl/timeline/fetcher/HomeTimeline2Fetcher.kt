/*
 * Loads one page of the home timeline for a TimelineFragment and then runs the follow-up work.
 * fetchAsync checks the pane type and passes a repository call to SimpleFetcherDelegate, which
 * supplies the status list and is told ListData.Type.MODERN_PAGER. After that it sends the new
 * tweet ids for complement handling, runs the timed reply and DM checks, and starts the deletable
 * tab record check. Each stage has its own try block: a failure shows the common error toast and
 * skips every later stage.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.repository.HomeTimeline2Repository

class HomeTimeline2Fetcher(private val fragment: TimelineFragment) {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel

    /**
     * Both values are read once when the fetcher is built, so fetchAsync checks the pane type the
     * view model held at that moment.
     */
    private val paneType = pagerFragmentViewModel.paneType
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(pager: ModernPager, fetch: ScrollPosAfterFetch) {
        // This check sits outside every try block, so a wrong pane type reaches the caller instead
        // of showing a toast.
        if (paneType != PaneType.HOME_TIMELINE) {
            throw IllegalStateException("illegal pane type: $paneType")
        }

        // ------------------------------------------------------------------------------------
        // 取得
        // ------------------------------------------------------------------------------------
        val fetchResultItem = try {
            // A new repository is built for each fetch, and the delegate passes in the status list
            // it receives.
            SimpleFetcherDelegate(fragment).fetchAsync(fetch, ListData.Type.MODERN_PAGER) { statusList ->
                HomeTimeline2Repository(pagerFragmentViewModel.logger, pagerFragmentViewModel.lastTwitterRequestDelegate, pagerFragmentViewModel.viewModelScope).fetchAsync(
                    mPaneInfo,
                    pager,
                    pagerFragmentViewModel.tabAccountId,
                    statusList
                )
            }
        } catch (e: Throwable) {
            // 共通エラーメッセージの表示
            CoroutineUtil.showCommonTwitterErrorMessageToast(fragment.activity, e)
            // Returning here skips both the complement event and the periodic checks.
            return
        }

        // ------------------------------------------------------------------------------------
        // エラー発生時を除く共通処理
        // ------------------------------------------------------------------------------------
        // 未取得ツイートデータ保持タブ向け補完処理
        try {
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
            // The reply and DM loaders run only when the main activity is on home, but the
            // deletable tab record check below runs either way.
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
