/*
 * Fetches one page of a pane's liked tweets using classic page-based paging. A new
 * ClassicPagingTweetsRepositoryDelegate receives the pane, paging, account, stored list and scope,
 * and calls back with a Twitter client. The callback runs the favorites request under the
 * "/twitter/FAVORITE" rate-limit profile.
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
import twitter4j.ResponseList
import twitter4j.Status
import java.util.LinkedList

class LikeTweetsRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    suspend fun fetchAsync(
        info: PaneInfo,
        paging: Paging,
        id: AccountId,
        list: LinkedList<ListData>,
    ): MergeResult<Status> {
        // [ClassicPaging]対応
        return ClassicPagingTweetsRepositoryDelegate(logger).fetchAsync(info, paging, id, list, coroutineScope) { twitter ->
            lastTwitterRequestDelegate.withProfileRateLimit("/twitter/FAVORITE", "getFavorites", true) {
                val screenName = info.param.screenName
                // Without a screen name, twitter4j returns the authenticated account's own
                // favorites; with one, it returns that user's favorites, looked up by the raw
                // screen-name string.
                if (screenName == null) {
                    twitter.getFavorites(paging)
                } else {
                    twitter.getFavorites(screenName.rawValue, paging)
                }
            } as ResponseList<Status>
        }
    }
}
