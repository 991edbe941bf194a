/*
 * Loads the home timeline with classic page-based paging. fetchAsync passes the pane, paging,
 * account and list data to a ClassicPagingTweetsRepositoryDelegate built for each call, and
 * supplies only the request to run on the client the delegate hands back.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.timeline_repository.merger.MergeResult
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import twitter4j.Paging
import twitter4j.Status
import java.util.LinkedList

class HomeTimeline1Repository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    /**
     * The merged result comes from the delegate. This method only chooses which endpoint is
     * called.
     */
    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        id: AccountId,
        listData: LinkedList<ListData>
    ): MergeResult<Status> {
        return ClassicPagingTweetsRepositoryDelegate(logger).fetchAsync(
            info,
            paging,
            id,
            listData,
            coroutineScope
        ) { twitter ->
            lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/TIMELINE",
                "getHomeTimeline",
                true
            ) {
                // The Paging given to fetchAsync is captured here as well, so the delegate and the
                // request share one object.
                twitter.getHomeTimeline(paging)
            }
        }
    }
}
