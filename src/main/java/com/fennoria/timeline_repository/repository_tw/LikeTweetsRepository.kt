/*
 * Fetches a liked-tweets timeline through the v1 favorites endpoint. Paging and merging into
 * loadedList are handled by ClassicPagingTweetsRepositoryDelegate. The lambda makes one request
 * per call and picks either the client's own likes or a named user's likes from the pane
 * parameters.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.v1
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_api.LastRequestDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import twitter4j.Paging
import twitter4j.Status

class LikeTweetsRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * いいねタイムラインの取得
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        paging: Paging,
        id: AccountId,
        loadedList: LinkedList<ListData>,
    ): MergeResult<Status> {
        return ClassicPagingTweetsRepositoryDelegate(logger)
            .fetchAsync(paneInfo, paging, id, loadedList, coroutineScope, lastRequestDelegate) { twitter ->
                lastRequestDelegate.withProfileRateLimit("/twitter/FAVORITE", "getFavorites", cache = true) {
                    val screenName = paneInfo.param.screenName
                    // Both branches share this gate instance and the same call label.
                    val twitterV2Gate = TPTwitterAPIGate(logger)
                    // With no screen name, the authenticated account's likes are fetched.
                    // Otherwise the named user's likes are fetched, using the name's raw string
                    // value.
                    if (screenName == null) {
                        twitterV2Gate.call("v1.getFavorites") {
                            twitter.v1.getFavorites(paging)
                        }
                    } else {
                        twitterV2Gate.call("v1.getFavorites") {
                            twitter.v1.getFavorites(screenName.rawValue, paging)
                        }
                    }
                }
            }
    }
}
