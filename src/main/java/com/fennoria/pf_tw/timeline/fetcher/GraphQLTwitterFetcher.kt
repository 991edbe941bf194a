/*
 * Fetches one page of a pane's timeline through SimpleFetcherDelegate, whose callback builds a
 * GraphQLTwitterRepository and fetches into the status list it is handed, then runs follow-up work
 * on the merged result. A reply pane may refresh the activity's reply top data; otherwise, on the
 * home screen, a timed reply-top loader is started. Any throwable from the fetch or the follow-ups
 * goes to handleException and is not rethrown.
 */
package com.fennoria.pf_tw.timeline.fetcher

import org.koin.core.component.KoinComponent

import androidx.lifecycle.viewModelScope

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosType
import com.fennoria.pf_legacy_timeline.timeline.fetcher.SimpleFetcherDelegate
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_repository.repository_tw.GraphQLTwitterRepository

import twitter4j.Status
import twitter4j.Paging

class GraphQLTwitterFetcher(private val f: TwTimelineFragment) : KoinComponent {

    /**
     * Read once at construction, so a later reassignment of these fragment properties is not seen
     * here.
     */
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val logger = f.logger
    private val mPaneInfo: PaneInfo = f.paneInfo

    suspend fun fetchAsync(paging: Paging, type: ScrollPosType) {
        try {
            val mergedResult = SimpleFetcherDelegate<Status>(f).fetchAsync(
            type, ListData.Type.TW_PAGER
        ) { statusList ->
            GraphQLTwitterRepository(
                logger,
                pagerFragmentViewModel.lastTwitterRequestDelegate,
                pagerFragmentViewModel.viewModelScope
            ).fetchAsync(
                mPaneInfo,
                paging,
                pagerFragmentViewModel.tabAccountIdWIN.accountId,
                statusList
            )
        }

        // リプライ画面の新着リプライ有無のチェックを起動
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        // A null activity returns just above, skipping these reply checks and the
        // deletable-records checker too.
        if (mPaneInfo.type == PaneType.TW_REPLY) {
            val usedPagerType = mergedResult.usedPagerType
            val addedCount = mergedResult.newTweetCount
            logger.dd { "pager[$usedPagerType], count[$addedCount]" }

            // Reply top data is updated only when the pager type is InitialOrFollowing and at
            // least one tweet was added; for example, a count of 0, or another pager type with 5
            // tweets, does nothing.
            if (usedPagerType == UsedPagerType.InitialOrFollowing) {
                if (addedCount >= 1) {
                    fennoRiaActivity.viewModel.setReplyTopData(fennoRiaActivity)
                }
            }
        } else if (fennoRiaActivity.viewModel.isHome()) {
            //  ホーム画面では一定時間経過していればリプライ先頭データの取得を開始する
            f.twitterFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                fennoRiaActivity.viewModel,
                fennoRiaActivity
            )
        }

        f.viewModel.startDeletableTabRecordsChecker()
        } catch (e: Throwable) {
            f.pagerFragmentViewModel.handleException(e)
        }
    }
}
