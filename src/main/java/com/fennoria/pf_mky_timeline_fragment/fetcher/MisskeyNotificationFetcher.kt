/*
 * Loads one page of Misskey notifications into a timeline fragment's list through
 * SimpleFetcherDelegate and a MisskeyNotificationRepository built from the pager view model's
 * logger, lastMisskeyRequestDelegate and viewModelScope. Unlike MisskeyFetcher it checks neither
 * the pane type nor muted users, so every pane takes the same path.
 */
package com.fennoria.pf_mky_timeline_fragment.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository.MisskeyNotificationRepository
import org.koin.core.component.KoinComponent

class MisskeyNotificationFetcher(
    private val f: TimelineFragment
) : KoinComponent {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo
    suspend fun fetchAsync(
        pager: MkyPager,
        scrollAnchorCounter: ScrollPosAfterFetch,
    ) {
        try {
            // The lambda gets the list to fill and asks the repository for the page described by
            // pager, using the id from getTabAccountIdWIN.
            val result = SimpleFetcherDelegate(f).fetchAsync(scrollAnchorCounter, ListData.Type.MKY_PAGER) { list ->
                MisskeyNotificationRepository(
                    logger,
                    pagerFragmentViewModel.lastMisskeyRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                )
                    .fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.getTabAccountIdWIN(), list)
            }
            logger.dd("result[${result.newTweets.size}]")
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            // Any throwable, including one from the repository, shows the common error message and
            // skips the result log and the checker start.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, e)
        }
    }
}
