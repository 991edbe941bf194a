/*
 * Fetches the home timeline through the v2 reverse-chronological endpoint, then looks the returned
 * tweet IDs up again to get full Status objects. Paging, merging into loadedList and coroutine
 * handling are left to ModernPagingTweetsRepositoryDelegate. The code here only supplies the
 * lambda that makes one request with the client it is given.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.LastTwitterRequestDelegate
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.isEnableV2APIKey
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ModernPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import twitter4j.Status
import twitter4j.v2

class HomeTimeline2Repository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * ホームタイムライン(v2)の取得
     */
    suspend fun fetchAsync(
        info: PaneInfo,
        pager: ModernPager,
        tabAccountId: AccountId,
        loadedList: LinkedList<ListData>,
    ): MergeResult<Status> {
        // A new delegate is built on each call, and the list this lambda returns is what the
        // delegate merges into the result.
        return ModernPagingTweetsRepositoryDelegate(logger)
            .fetchAsync(info, pager, tabAccountId, loadedList, coroutineScope, lastRequestDelegate) { twitter ->
                if (!twitter.isEnableV2APIKey) {
                    logger.ww("v2 API が使えないキーなのでダミーデータを返す")
                    // Keys without v2 access get an empty list, and the endpoint is never called.
                    return@fetchAsync mutableListOf<Status>()
                }
                val start = System.currentTimeMillis()

                // The request runs inside profile rate-limit tracking keyed by this path and
                // method name.
                val response = lastRequestDelegate.withProfileRateLimit("/twitter/TIMELINE2", "getReverseChronologicalTimeline") {
                    TPTwitterAPIGate(logger).call("v2.getReverseChronologicalTimeline") {
                        // maxResults is clamped to 1..100, so 200 becomes 100 and 0 becomes 1. A
                        // since or until ID of -1 counts as unset and is passed as null.
                        twitter.v2.getReverseChronologicalTimeline(
                            tabAccountId.valueAsLong,
                            maxResults = pager.maxResults.coerceIn(1, 100),
                            sinceId = pager.sinceId.takeIf { it != -1L },
                            untilId = pager.untilId.takeIf { it != -1L },
                        )
                    }
                }

                logger.ddWithElapsedTime(" home timeline fetch done, elapsed[{elapsed}ms], [${response.tweets.size}]", start)

                // 取得したツイートIDで Status を lookup する
                val ids = response.tweets.map { it.id }.toLongArray()
                // Lookup time is measured on its own and added to the delegate's elapsed time only
                // when it is a LastTwitterRequestDelegate. The later log still measures from
                // start, so it covers both requests.
                val lookupStart = System.currentTimeMillis()
                val statusList = TwitterRepository.lookupByTweetIds(ids, twitter, logger, lastRequestDelegate)
                val elapsed = System.currentTimeMillis() - lookupStart
                (lastRequestDelegate as? LastTwitterRequestDelegate)?.appendElapsedTime(elapsed)
                logger.ddWithElapsedTime("pager[$pager], meta[${response.meta}], elapsed[{elapsed}ms]", start)
                // The result is copied into a new ArrayList, so both branches of the lambda return
                // a mutable list.
                ArrayList(statusList)
            }
    }
}
