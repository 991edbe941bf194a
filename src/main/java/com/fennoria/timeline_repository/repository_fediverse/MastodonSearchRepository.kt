/*
 * Fetches toots for a search pane from a Mastodon server and merges them into the pane's existing
 * list. fetchAsync chooses the hashtag timeline or the search API from the query text. Either path
 * runs its request inside the delegate's rate-limit wrapper, collects each status's raw JSON by id
 * into a dump list that fetchAsync created, merges the page through MastodonPagerTootsMerger and
 * stores the merge time on the delegate. When the pane has a search name, the new items, the list
 * and the dump are then handed to MastodonRepository.saveMergedData, launched through
 * RepositoryUtil on the injected scope.
 */
package com.fennoria.timeline_repository.repository_fediverse

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.RepositoryUtil
import com.fennoria.shared_core.util.SearchUtil
import com.fennoria.timeline_repository.merger.MastodonPagerTootsMerger
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Range
import mastodon4j.api.entity.Results
import mastodon4j.api.entity.Status
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedList

class MastodonSearchRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Merges one page of the federated tag timeline into statusList. collectJsonToByString fills
     * dumpInfoList while the request runs, and the merger is passed false where the search path
     * passes its ascending flag.
     */
    private suspend fun fetchByHashtagTimelineAPI(
        client: MastodonClient,
        tag: String,
        range: Range,
        statusList: LinkedList<ListData>,
        dumpInfoList: ArrayList<JsonDumpDataByString>,
        paneInfo: PaneInfo,
    ): MergeResult<Status> {
        val response =
            lastRequestDelegate.withProfileRateLimit(
                "/m/search",
                "getFederatedTagTimeline"
            ) {
                client.public.getFederatedTagTimeline(tag, range)
                    .collectJsonToByString(dumpInfoList)
                    .execute()
            }
        val result = response.value
        logger.dd { "result: [${result.part.size}, ${result.link}]" }

        // Timing starts after the network call, so elapsedTimeOfMerge measures only the merge.
        val start = System.currentTimeMillis()
        val pager = MstPager(range)

        val merger = MastodonPagerTootsMerger(logger)
        // apply stores the elapsed time on the delegate and returns the merge result unchanged.
        return merger.merge(statusList, pager, result.part, paneInfo, context, false).apply {
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - start
        }
    }

    private suspend fun fetchTootsBySearchAPI(
        client: MastodonClient,
        queryText: String,
        range: Range,
        statusList: LinkedList<ListData>,
        paneInfo: PaneInfo,
        dumpInfoList: ArrayList<JsonDumpDataByString>,
    ): MergeResult<Status> {
        val response =
            lastRequestDelegate.withProfileRateLimit(
                "/m/search",
                "getSearch2"
            ) {
                // Only the "statuses" result type is asked for, so accounts and hashtags in the
                // logged counts are expected to be empty.
                client.search.getSearch2(queryText, true, range, "statuses")
                    .doOnJson { json, result ->
                        logger.dd { "type of value[${result.javaClass.simpleName}]" }
                        // Only a Results value is parsed for dumping. Each array element's string
                        // form is parsed again to read its id, so an element {"id":"123",...}
                        // becomes JsonDumpDataByString("123", that JSON text).
                        if (result is Results) {
                            val statuses = JSONObject(json).getJSONArray("statuses")
                            (0 until statuses.length()).forEach { index ->
                                val statusJsonString = statuses.getString(index)
                                val status = JSONObject(statusJsonString)
                                val statusId = status.getString("id")
                                logger.dd { "collected: id[$statusId]" }
                                dumpInfoList.add(JsonDumpDataByString(statusId, statusJsonString))
                            }
                        }
                    }
                    .execute()
            }
        val result = response.value
        logger.dd { "result: accounts[${result.accounts.size}], statuses[${result.statuses.size}], hashtags[${result.hashtags.size}]" }

        val start = System.currentTimeMillis()
        val pager = MstPager(range)

        // ascending order requested in the query
        val is_asc = queryText.contains("order:asc")
        val merger = MastodonPagerTootsMerger(logger)
        // A query such as "cats order:asc" sets the flag to true, and any query without that
        // substring merges as false.
        return merger.merge(statusList, pager, result.statuses, paneInfo, context, is_asc).apply {
            lastRequestDelegate.elapsedTimeOfMerge = System.currentTimeMillis() - start
        }
    }

    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        tabAccountIdWIN: AccountIdWIN,
        queryText: String,
        range: Range,
        statusList: LinkedList<ListData>
    ): MergeResult<*> {
        return withContext(Dispatchers.IO) {
            logger.dd { "query[$queryText]" }

            // A fresh list is created for each call and filled by the fetch. It is read again only
            // by the save below.
            val dumpInfoList = ArrayList<JsonDumpDataByString>()
            val client = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)
            // For a hashtag query, substringAfter keeps the text after the first '#', so "#kotlin"
            // is requested as tag "kotlin".
            val mergeResult = if (!SearchUtil.isHashtagSearchQuery(queryText)) {
                // 検索クエリ
                fetchTootsBySearchAPI(
                    client,
                    queryText,
                    range,
                    statusList,
                    paneInfo,
                    dumpInfoList
                )
            } else {
                // ハッシュタグ
                fetchByHashtagTimelineAPI(
                    client,
                    queryText.substringAfter("#"),
                    range,
                    statusList,
                    dumpInfoList,
                    paneInfo
                )
            }

            // 自動更新・launch時はDB保存もする
            if (paneInfo.param.searchName != null) {
                // The mode is read before the block is handed off, so the value in effect for this
                // fetch decides whether the save runs.
                val autoUpdateMode = lastRequestDelegate.autoUpdateMode
                RepositoryUtil.runWhenAutoUpdateModeOrLaunch(coroutineScope, autoUpdateMode) {
                    // A new repository is built for each save, keyed by the pane's tabKey and the
                    // tab account.
                    MastodonRepository(paneInfo.tabKey, tabAccountIdWIN, logger, lastRequestDelegate)
                        .saveMergedData(
                            mergeResult.newTweets,
                            statusList,
                            dumpInfoList
                        )
                }
            }
            logger.dd { "done" }

            // yield lets a cancelled caller stop here before the result is returned.
            yield()
            return@withContext mergeResult
        }
    }
}
