/*
 * Loads Mastodon notifications into a timeline pane. SimpleFetcherDelegate runs the fetch with the
 * MST_PAGER list type and calls a block that builds a MastodonNotificationRepository from the
 * fragment's logger, last-request delegate and view-model scope. The repository is queried for
 * this pane, pager and tab account. Only when that returns are the new-item count logged and the
 * deletable-tab check started.
 */
package com.fennoria.pf_mst_timeline_fragment.fetcher

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_repository.repository_fediverse.MastodonNotificationRepository

import org.koin.core.component.KoinComponent

class MastodonNotificationFetcher(private val f: TimelineFragment) : KoinComponent {

    /**
     * Copied from the fragment once at construction, not re-read per fetch.
     */
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(
        pager: MstPager,
        fetch: ScrollPosAfterFetch
    ) {
        try {
            val result = SimpleFetcherDelegate(f).fetchAsync(fetch, ListData.Type.MST_PAGER) { listData ->
                MastodonNotificationRepository(
                    logger,
                    pagerFragmentViewModel.lastMastodonRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                ).fetchAsync(
                    mPaneInfo,
                    pager,
                    pagerFragmentViewModel.tabAccountIdWIN,
                    listData
                )
            }

            logger.dd("result[${result.newTweets.size}]")

            // 消せるタブ対象の点検開始
            f.viewModel.startDeletableTabRecordsChecker()

        } catch (t: Throwable) {
            // Failures from the fetch or the checker start are shown to the user here and not
            // rethrown.
            CoroutineUtil.showCommonErrorMessageToastOrDialog(f.activity, t)
        }
    }
}
