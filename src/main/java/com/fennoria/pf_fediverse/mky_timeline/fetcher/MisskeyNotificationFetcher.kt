/*
 * Loads Misskey notifications for a pager into a legacy timeline fragment. It hands the work to
 * SimpleFetcherDelegate with the MKY_PAGER list type, passing a lambda that builds a
 * MisskeyNotificationRepository and fetches at the insert position the delegate chooses. On
 * success it logs how many new items arrived and starts the deletable tab-records checker.
 */
package com.fennoria.pf_fediverse.mky_timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.timeline_repository.repository_fediverse.MisskeyNotificationRepository
import org.koin.core.component.KoinComponent

class MisskeyNotificationFetcher(private val f: LegacyTimelineFragment) : KoinComponent {

    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo = f.paneInfo

    suspend fun fetchAsync(
        pager: MkyPager,
        type: ScrollPosType,
    ) {
        try {
            // A new repository is built on each lambda call, sharing the view model's
            // lastMisskeyRequestDelegate and scope.
            val result = SimpleFetcherDelegate<misskey4j.entity.Notification>(f).fetchAsync(
                type,
                ListData.Type.MKY_PAGER
            ) { insertAt ->
                MisskeyNotificationRepository(
                    logger,
                    pagerFragmentViewModel.lastMisskeyRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                ).fetchAsync(mPaneInfo, pager, pagerFragmentViewModel.tabAccountIdWIN, insertAt)
            }

            logger.dd { "result[${result.newTweets.size}]" }
            f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            pagerFragmentViewModel.handleException(e)
        }
    }
}
