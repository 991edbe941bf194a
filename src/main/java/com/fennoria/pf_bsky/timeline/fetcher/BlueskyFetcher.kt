/*
 * Fetches one Bluesky timeline page into a lazy column. LazyColumnFetcherDelegate runs the fetch
 * for the given scroll position and list data, and calls back with beforeFirstResultOrNull. The
 * callback asks a BlueskyTimelineRepository for results for this pane, pager and tab account.
 * Afterwards, the last list item's id starts the deletable-tab-records checker.
 */
package com.fennoria.pf_bsky.timeline.fetcher

import org.koin.core.component.KoinComponent

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.LazyColumnFetcherDelegate
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.timeline_repository.repository_bsky.BlueskyTimelineRepository

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger

class BlueskyFetcher(private val lazyColumnViewModel: LazyColumnViewModel) : KoinComponent {

    /**
     * These three fields are taken once at construction from the column's pager view model, so
     * every later fetch reuses the same instances.
     */
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = lazyColumnViewModel.pagerFragmentViewModel
    private val logger: MyLogger = pagerFragmentViewModel.logger
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(bsPager: BsPager, position: ScrollPosType, listData: List<ListData>) {
        try {
            val lazyColumnFetcherDelegate = LazyColumnFetcherDelegate(lazyColumnViewModel, listData)
            // A new repository is built inside the callback on each invocation, tied to the pager
            // view model's request delegate and viewModelScope.
            val result = lazyColumnFetcherDelegate.fetchAsync(position) { beforeFirstResultOrNull ->
                BlueskyTimelineRepository(
                    logger,
                    pagerFragmentViewModel.lastBlueskyRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                    MyContext.getContext(),
                ).fetchAsync(
                    mPaneInfo = mPaneInfo,
                    bsPager = bsPager,
                    tabAccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN,
                    beforeFirstResultOrNull = beforeFirstResultOrNull,
                )
            }
            logger.dd { "result[${result.newTweets.size}]" }
            // This is read after the delegate returns; lastOrNull gives null for an empty list,
            // and that null is passed on to the checker.
            val oldestItem = lazyColumnViewModel.listItems.value.lastOrNull()?.id
            pagerFragmentViewModel.startDeletableTabRecordsChecker(oldestItem)
        } catch (e: Throwable) {
            // Any Throwable from the fetch, the logging or the checker start goes to
            // handleException instead of propagating to the caller.
            pagerFragmentViewModel.handleException(e)
        }
    }
}
