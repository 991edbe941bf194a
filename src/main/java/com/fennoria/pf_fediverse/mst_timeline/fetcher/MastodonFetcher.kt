/*
 * Loads Mastodon statuses for a legacy timeline pane. It has the same shape as the conversation
 * fetcher, but uses MastodonTimelineRepository, which also takes the fragment's context. User-toot
 * and pinned-toot panes first ask UserTootsUtil about a muted user and stop early when it says so.
 * Otherwise the delegate fetch runs, then the count is logged and the deletable-tab-records
 * checker starts. Any Throwable goes to handleException.
 */
package com.fennoria.pf_fediverse.mst_timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.pf_fediverse.mst_timeline.usecase.UserTootsUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.timeline_repository.repository_fediverse.MastodonTimelineRepository
import org.koin.core.component.KoinComponent

class MastodonFetcher(private val fragment: LegacyTimelineFragment) : KoinComponent {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel
    private val logger = fragment.logger
    private val mPaneInfo = fragment.paneInfo

    suspend fun fetchAsync(
        pager: MstPager,
        type: ScrollPosType
    ) {
        try {
            if (mPaneInfo.type == PaneType.MST_USER_TOOTS || mPaneInfo.type == PaneType.MST_USER_PINNED_TOOTS) {
                // treat muted user
                val treatAsMutedUser = UserTootsUtil(fragment).treatMutedUser()
                // Returning here skips both the fetch and the checker start for this call.
                if (treatAsMutedUser) {
                    // done
                    return
                }
            }

            // requireContext() runs inside the callback and throws if the fragment is detached by
            // then; that failure is caught below like any other.
            val result = SimpleFetcherDelegate<mastodon4j.api.entity.Status>(fragment).fetchAsync(type, ListData.Type.MST_PAGER) { list ->
                MastodonTimelineRepository(
                    logger,
                    pagerFragmentViewModel.lastMastodonRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                    fragment.requireContext(),
                ).fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN, list)
            }
            logger.dd { "result[${result.newTweets.size}]" }
            fragment.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            pagerFragmentViewModel.handleException(e)
        }
    }
}
