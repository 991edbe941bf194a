/*
 * Fetches one home-timeline page from the v2 reverse-chronological endpoint using the cursor
 * values of a ModernPager. Because that response carries tweet ids only, a second lookup loads the
 * full statuses. The lambda runs inside ModernPagingTweetsRepositoryDelegate under the view
 * model's scope. It records an analytics event, times the fetch and returns the statuses as an
 * ArrayList.
 */
package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.merger.MergeResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.Status
import twitter4j.v2

class HomeTimeline2Repository(
    private val logger: MyLogger,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: ModernPager,
        accountId: AccountId,
        oldListData: LinkedList<ListData>
    ): MergeResult {
        return ModernPagingTweetsRepositoryDelegate(logger, pagerFragmentViewModel)
            .fetchAsync(
                paneInfo,
                pager,
                accountId,
                oldListData,
                coroutineScope = pagerFragmentViewModel.viewModelScope
            ) { twitter ->
                pagerFragmentViewModel.firebaseAnalyticsSelectItem("/twitter/TIMELINE2")
                // This start time feeds ddWithElapsedTime below, so the logged time covers only
                // the v2 call.
                val start = System.currentTimeMillis()
                // Here the analytics event and the rate-limit wrapper are called separately.
                // withProfileRateLimit receives only the method name.
                val response = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "getReverseChronologicalTimeline"
                ) {
                    // maxResults is clamped to 1..100, so 250 becomes 100 and 0 becomes 1. A
                    // sinceId or untilId of -1 is treated as unset and passed as null.
                    twitter.v2.getReverseChronologicalTimeline(
                        id = accountId.value,
                        maxResults = pager.maxResults.coerceIn(1, 100),
                        sinceId = pager.sinceId.takeIf { it != -1L },
                        untilId = pager.untilId.takeIf { it != -1L },
                    )
                }
                // The ${" "} gives the message a leading space. The {elapsed} text stays literal
                // in the string handed to ddWithElapsedTime together with start.
                logger.ddWithElapsedTime("${" "}home timeline fetch done, elapsed[{elapsed}ms], [${response.tweets.size}]", start)

                // v2 timeline only returns ids, so look up the full statuses
                val ids = response.tweets.map { it.id }.toLongArray()
                // The lookup goes through the same lastTwitterRequestDelegate, so it is rate-limit
                // tracked like the timeline call.
                val statuses = TwitterRepository.lookupByTweetIds(
                    ids,
                    twitter,
                    logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate
                )

                logger.dd("pager[${pager}], meta[${response.meta}]")

                // The result is copied into a new ArrayList<Status>, which is what the lambda
                // returns to the delegate.
                ArrayList<Status>(statuses)
            }
    }
}
