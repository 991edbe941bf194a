/*
 * Loads the home timeline from the v2 reverse-chronological endpoint, paged by tweet ids rather
 * than page numbers. fetchAsync hands a ModernPagingTweetsRepositoryDelegate a lambda. The lambda
 * first fetches the timeline's tweet ids under the rate-limit wrapper, then looks those ids up to
 * get full Status objects. If the key cannot use v2, nothing is requested.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.isEnableV2APIKey
import com.fennoria.timeline_repository.merger.MergeResult
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import twitter4j.Status
import twitter4j.getV2
import java.util.LinkedList

class HomeTimeline2Repository (
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        modernPager: ModernPager,
        id: AccountId,
        listData: LinkedList<ListData>
    ): MergeResult<Status> {
        return ModernPagingTweetsRepositoryDelegate(logger).fetchAsync(
            info,
            modernPager,
            id,
            listData,
            coroutineScope
        ) { twitter ->
            if (!twitter.isEnableV2APIKey) {
                // The lambda yields an empty list for such a key instead of throwing.
                logger.ww("v2 API が使えないキーなのでダミーデータを返す")
                // v2 API が使えないキーなのでダミーデータを返す
                ArrayList<Status>()
            } else {
                // Both log lines measure from this start, so the second one covers the timeline
                // fetch and the lookup together.
                val start = System.currentTimeMillis()
                val tweetsResponse = lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/TIMELINE2",
                    "getReverseChronologicalTimeline"
                ) {
                    // maxResults is clamped, so 0 becomes 1 and 250 becomes 100. A since or until
                    // id of -1 is treated as unset and passed as null.
                    twitter.v2.getReverseChronologicalTimeline(
                        userId = id.valueAsLong,
                        maxResults = modernPager.maxResults.coerceIn(1, 100),
                        sinceId = modernPager.sinceId.takeIf { it != -1L },
                        untilId = modernPager.untilId.takeIf { it != -1L }
                    )
                }
                logger.ddWithElapsedTime(" home timeline fetch done, elapsed[{elapsed}ms], [${tweetsResponse.tweets.size}]", start)

                // 別途、取得したツイートの詳細情報を取得
                val tweetIds = tweetsResponse.tweets.map { it.id }.toLongArray()
                val lookupStart = System.currentTimeMillis()
                // The timeline response carries only tweets with ids. The Status objects returned
                // by this method come from this lookup, which uses the same client and delegate.
                val statusList = TwitterRepository.lookupByTweetIds(
                    tweetIds,
                    twitter,
                    logger,
                    lastTwitterRequestDelegate
                )
                // Only the lookup's duration is appended here. The timeline fetch's own time is
                // not added at this point.
                lastTwitterRequestDelegate.appendElapsedTime(System.currentTimeMillis() - lookupStart)
                logger.ddWithElapsedTime("pager[$modernPager], meta[${tweetsResponse.meta}], elapsed[{elapsed}ms]", start)
                // The lookup result is copied into an ArrayList, which is the page the delegate
                // receives.
                ArrayList(statusList)
            }
        }
    }
}
