/*
 * Runs a Twitter search for a query and merges the results into the search timeline. First it
 * copies the current status list. The repository fetch then runs inside a network-loading wrapper.
 * After it returns, the code updates the last-loaded time, turns off the refresh indicator,
 * captures the scroll position and merges the results into the list. Finally it refreshes the
 * save/delete button, the unread count and focus, and sends the new tweet IDs. Errors other than
 * cancellation end in a common error message.
 */
package com.fennoria.pf_tw_search_timeline_fragment.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_tw_search_timeline_fragment.TwSearchTimelineFragment
import com.fennoria.timeline_repository.repository.SearchRepository
import jp.quasatro.util.MyLogger
import twitter4j.Query
import java.util.LinkedList
import kotlin.coroutines.cancellation.CancellationException

/**
 * `scrollPosAfterFetch` is used only to build the MergedDataReflector.
 */
class SearchFetcher(
    private val fragment: TwSearchTimelineFragment,
    private val scrollPosAfterFetch: ScrollPosAfterFetch
) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = fragment.pagerFragmentViewModel
    private val viewModel: TimelineFragmentViewModelImpl = fragment.viewModel
    private val mainActivityViewModel: MainActivityViewModelImpl = fragment.mainActivityViewModel
    private val logger: MyLogger = fragment.logger

    suspend fun fetchAsync(query: Query) {
        try {
            // A snapshot of the list is taken before the fetch. That same copy is given to both
            // the repository and the reflector.
            val list = LinkedList(fragment.viewModel.mStatusList)
            // The result `ml` feeds both the merge and the new-tweet-ID event.
            val ml = FragmentCoroutineUtil.networkLoading(fragment) {
                val repository = SearchRepository(
                    logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                )
                val paneInfo = pagerFragmentViewModel.paneInfo
                val accountId = pagerFragmentViewModel.tabAccountIdWIN.accountId
                repository.fetchAsync(paneInfo, accountId, query, list, viewModel.mShowFirstRTOnlyMode)
            }
            logger.dd("done, start after logic")

            // Reached only when the fetch did not throw, so a failed search leaves the last-loaded
            // time unchanged.
            pagerFragmentViewModel.setLastLoadedTime()

            fragment.setSwipeRefreshLayoutRefreshing(false)

            // スクロール位置を取得しておく
            val oldScrollInfo = fragment.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$oldScrollInfo]")

            // マージ処理
            MergedDataReflector(fragment, viewModel, scrollPosAfterFetch).reflectMergedDataToList(
                ml,
                list,
                oldScrollInfo
            )
            fragment.updateSearchSaveDeleteButton()
            mainActivityViewModel.unreadCountUpdated.call()

            // フォーカスをあわせる
            fragment.mRecyclerViewPresenter.requestFocus()

            // 新着ツイートIDsを送信する
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(ml.newTweets)

            // ホームのときだけ、一定時間経過していれば新着リプライの取得を開始する
            if (mainActivityViewModel.isHome) {
                // Runs only when the main view model reports the home pane.
                fragment.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    mainActivityViewModel,
                    fragment.requireContext()
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates. This catch must stay above the
            // Throwable catch, because CancellationException is itself a Throwable.
            throw e
        } catch (e: Throwable) {
            // Catches every other Throwable from the fetch and from the later UI steps. The error
            // message is routed through a helper that checks whether the fragment is alive.
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(fragment, e)
        }
    }
}
