/*
 * Fetches Bluesky notifications into a lazy column. The delegate runs the fetch for the scroll
 * position and current list data, and its callback queries a BlueskyNotificationRepository with
 * the pane, pager and tab account. When the delegate returns, the id of the list's last item
 * starts the deletable-tab-records checker.
 */
package com.fennoria.pf_bsky.timeline.fetcher

import org.koin.core.component.KoinComponent

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_bsky.BsPager
import com.fennoria.pf_core.lazy_column.LazyColumnFetcherDelegate
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.timeline_repository.repository_bsky.BlueskyNotificationRepository

import jp.quasatro.util.MyContext

class BlueskyNotificationFetcher(private val lazyColumnViewModel: LazyColumnViewModel) : KoinComponent {

    /**
     * These are derived once from the lazy column's pager view model when the fetcher is
     * constructed.
     */
    private val pagerFragmentViewModel = lazyColumnViewModel.pagerFragmentViewModel
    private val logger = pagerFragmentViewModel.logger
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(bsPager: BsPager, position: ScrollPosType, listData: List<ListData>) {
        try {
            val lazyColumnFetcherDelegate = LazyColumnFetcherDelegate(lazyColumnViewModel, listData)
            // The delegate supplies beforeFirstResultOrNull, which is handed straight to the
            // repository; a fresh repository is created on every callback.
            val result = lazyColumnFetcherDelegate.fetchAsync(position) { beforeFirstResultOrNull ->
                BlueskyNotificationRepository(
                    logger = logger,
                    lastBlueskyRequestDelegate = pagerFragmentViewModel.lastBlueskyRequestDelegate,
                    coroutineScope = pagerFragmentViewModel.viewModelScope,
                    context = MyContext.getContext(),
                ).fetchAsync(
                    mPaneInfo = mPaneInfo,
                    bsPager = bsPager,
                    tabAccountIdWIN = pagerFragmentViewModel.tabAccountIdWIN,
                    beforeFirstResultOrNull = beforeFirstResultOrNull,
                )
            }
            logger.dd { "result[${result.newTweets.size}]" }
            // The id is null when listItems is empty at this point, and the checker receives it as
            // is.
            val oldestItem = lazyColumnViewModel.listItems.value.lastOrNull()?.id
            pagerFragmentViewModel.startDeletableTabRecordsChecker(oldestItem)
        } catch (e: Throwable) {
            // Throwables from any step above are routed to handleException and are not rethrown
            // here.
            pagerFragmentViewModel.handleException(e)
        }
    }
}
