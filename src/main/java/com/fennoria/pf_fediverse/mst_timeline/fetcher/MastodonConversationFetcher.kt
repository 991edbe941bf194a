/*
 * Loads Mastodon conversations for a legacy timeline pane. It passes the scroll type and the pager
 * list type to SimpleFetcherDelegate, whose callback builds a MastodonConversationRepository and
 * fetches into the given list using the pane info, the pager and the tab account id. After a
 * successful fetch it logs the new-item count and starts the deletable-tab-records checker. Any
 * Throwable goes to handleException.
 */
package com.fennoria.pf_fediverse.mst_timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.timeline_repository.repository_fediverse.MastodonConversationRepository
import org.koin.core.component.KoinComponent

class MastodonConversationFetcher(private val fragment: LegacyTimelineFragment) : KoinComponent {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel
    private val logger = fragment.logger
    private val mPaneInfo = fragment.paneInfo

    suspend fun fetchAsync(
        pager: MstPager,
        type: ScrollPosType
    ) {
        try {
            // The repository is built inside the callback, so each call the delegate makes gets a
            // fresh instance wired to the shared request delegate and the view model's scope.
            val result = SimpleFetcherDelegate<mastodon4j.api.entity.Conversation>(fragment).fetchAsync(type, ListData.Type.MST_PAGER) { list ->
                MastodonConversationRepository(
                    logger,
                    pagerFragmentViewModel.lastMastodonRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                ).fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN, list)
            }
            logger.dd { "result[${result.newTweets.size}]" }
            fragment.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            fragment.pagerFragmentViewModel.handleException(e)
        }
    }
}
