/*
 * Fetches the home timeline through ClassicPagingTweetsRepositoryDelegate and returns its
 * MergeResult. It passes along the pane, paging, tab account, stored list and the view model's
 * scope. The request itself goes through the view model's rate-limit wrapper under the
 * "/twitter/TIMELINE" key.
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
import twitter4j.TwitterException

class HomeTimelineRepository(private val logger: MyLogger, private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {
    /**
     * A TwitterException raised by the request can propagate out of this call.
     */
    @Throws(TwitterException::class)
    suspend fun fetchAsync(paneInfo: PaneInfo, paging: Paging, tabAccountId: AccountId, storedList: LinkedList<ListData>): MergeResult {
        return ClassicPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel).fetchAsync(
            paneInfo, paging, tabAccountId, storedList,
            pagerFragmentViewModel.viewModelScope
        ) { twitter ->
            pagerFragmentViewModel.requestWithProfileRateLimit("/twitter/TIMELINE", "getHomeTimeline") {
                // The same paging object drives both the request and the merge.
                twitter.getHomeTimeline(paging)
            }
        }
    }
}
