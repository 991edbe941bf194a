/*
 * Loads Mastodon notifications for a lazy column rather than a legacy fragment, taking the pane
 * info and the logger from the view models. LazyColumnFetcherDelegate receives the current rows
 * and a callback whose mutable items are filled by MastodonNotificationRepository. After the fetch
 * it logs the count and starts the deletable-tab-records checker with the first row's id. Any
 * Throwable goes to handleException.
 */
package com.fennoria.pf_fediverse.mst_timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.pf_core.lazy_column.LazyColumnFetcherDelegate
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.timeline_repository.repository_fediverse.MastodonNotificationRepository
import org.koin.core.component.KoinComponent

class MastodonNotificationFetcher(private val lazyColumnViewModel: LazyColumnViewModel) : KoinComponent {
    private val pagerFragmentViewModel = lazyColumnViewModel.pagerFragmentViewModel
    private val logger = lazyColumnViewModel.logger
    private val mPaneInfo = pagerFragmentViewModel.paneInfo

    suspend fun fetchAsync(
        pager: MstPager,
        type: ScrollPosType,
        list: List<ListData>,
    ) {
        try {
            val result =
                LazyColumnFetcherDelegate(lazyColumnViewModel, list).fetchAsync(type) { items ->
                    // the repository merges into a LinkedList; the merged rows go back into items
                    val merging = java.util.LinkedList(items)
                    MastodonNotificationRepository(
                        logger,
                        pagerFragmentViewModel.lastMastodonRequestDelegate,
                        pagerFragmentViewModel.viewModelScope
                    ).fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN, merging)
                        .also { items.clear(); items.addAll(merging) }
                }
            logger.dd { "result[${result.newTweets.size}]" }
            // The plain let still calls the checker, with a null id, when listItems is empty.
            lazyColumnViewModel.listItems.value.firstOrNull()?.id.let {
                pagerFragmentViewModel.startDeletableTabRecordsChecker(it)
            }
        } catch (e: Throwable) {
            pagerFragmentViewModel.handleException(e)
        }
    }
}
