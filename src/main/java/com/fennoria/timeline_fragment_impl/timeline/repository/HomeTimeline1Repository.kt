/*
 * Fetches one page of the home timeline through the classic paging delegate. It supplies a lambda
 * that calls getHomeTimeline with the given Paging inside requestWithProfileRateLimit, labelled
 * "/twitter/TIMELINE".
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.Paging

class HomeTimeline1Repository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging,
        accountId: AccountId,
        oldListData: LinkedList<ListData>
    ): MergeResult {
        // A fresh delegate is created per call and runs under the view model's viewModelScope. The
        // delegate turns the returned statuses and oldListData into the MergeResult.
        return ClassicPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel)
            .fetchAsync(
                paneInfo,
                paging,
                accountId,
                oldListData,
                coroutineScope = pagerFragmentViewModel.viewModelScope
            ) { twitter ->
                pagerFragmentViewModel.requestWithProfileRateLimit(
                    "/twitter/TIMELINE",
                    "getHomeTimeline"
                ) {
                    // The paging object is passed through unchanged, so its count and id bounds
                    // decide which page comes back.
                    twitter.getHomeTimeline(paging)
                }
            }
    }
}
