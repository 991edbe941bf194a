/*
 * Runs a Mastodon search for a pane and merges the returned statuses into the pane's existing
 * list. fetchAsync picks one of two requests by whether the query starts with "#": the federated
 * tag timeline or the search API limited to statuses. Both requests run through the rate-limit
 * delegate, gather raw status JSON into one shared dump list, and pass their statuses to
 * MastodonPagerTweetsMerger with a pager built from the same range. When the pane has a search
 * name, the merged statuses and dumps are then saved from a coroutine launched on the injected
 * scope.
 */
package com.fennoria.timeline_repository.repository

import android.content.Context
import com.fennoria.core.LastMastodonRequestDelegate
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.collectJsonToByString
import com.fennoria.timeline_repository.merger.MastodonPagerTweetsMerger
import com.fennoria.timeline_repository.merger.MergeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.ArrayList
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient
import mastodon4j.api.Range
import mastodon4j.api.entity.Results
import mastodon4j.api.entity.Status
import org.json.JSONObject

class MastodonSearchRepository(
    val logger: MyLogger,
    private val lastMastodonRequestDelegate: LastMastodonRequestDelegate,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        tabAccountIdWIN: AccountIdWIN,
        queryText: String,
        range: Range,
        statusList: LinkedList<ListData>
    ): MergeResult<*> = withContext(Dispatchers.Default) {
        logger.dd("query[$queryText]")
        val dumpInfoList = ArrayList<JsonDumpDataByString>()

        val mastodonClient = Mastodon4jUtil.getMastodonClient(tabAccountIdWIN, logger)

        val mergeResult: MergeResult<Status>

        // A leading "#" selects the tag timeline: "#kotlin" requests tag "kotlin", while "kotlin
        // news" goes to the search API; substringAfter drops only the first "#".
        val tag = queryText.startsWith("#")
        mergeResult = if (tag) {
            fetchByHashtagTimelineAPI(mastodonClient, queryText.substringAfter("#"), range, statusList, dumpInfoList, paneInfo)
        } else {
            fetchTootsBySearchAPI(mastodonClient, queryText, range, statusList, paneInfo, dumpInfoList)
        }

        // 検索名があれば DB 保存
        val searchName = paneInfo.param.searchName
        if (searchName != null) {
            // The save is launched on the injected scope and not awaited, so the result is
            // returned without waiting for the write; by now dumpInfoList is filled, because the
            // chosen request has already executed.
            coroutineScope.launch(Dispatchers.Default) {
                val repository = MastodonRepository(paneInfo.tabKey, tabAccountIdWIN, logger)
                repository.saveMergedData(mergeResult.newTweets, statusList, dumpInfoList)
            }
        }

        logger.dd("done")

        // yield lets other coroutines run and throws CancellationException if this coroutine was
        // cancelled in the meantime.
        yield()

        return@withContext mergeResult
    }

    private suspend fun fetchByHashtagTimelineAPI(
        client: MastodonClient,
        tag: String,
        range: Range,
        statusList: LinkedList<ListData>,
        dumpInfoList: ArrayList<JsonDumpDataByString>,
        paneInfo: PaneInfo
    ): MergeResult<Status> {
        val result = lastMastodonRequestDelegate.withProfileRateLimit(
            "/m/search",
            "getHashtagTimeline"
        ) {
            // dumpInfoList is handed to the request so that the response's raw JSON can be
            // gathered for the save in fetchAsync.
            client.getPublic().getFederatedTagTimeline(tag, range).collectJsonToByString(dumpInfoList).execute()
        }
        // The response link is only logged; paging comes from the MstPager built from the
        // request's own range.
        logger.dd("result: [${result.part.size}, ${result.link}]")
        val pager = MstPager(range)
        return MastodonPagerTweetsMerger(logger).merge(statusList, pager, result.part, paneInfo, context)
    }

    private suspend fun fetchTootsBySearchAPI(
        client: MastodonClient,
        queryText: String,
        range: Range,
        statusList: LinkedList<ListData>,
        paneInfo: PaneInfo,
        dumpInfoList: ArrayList<JsonDumpDataByString>
    ): MergeResult<Status> {
        val result =
            lastMastodonRequestDelegate.withProfileRateLimit(
                "/m/search",
                "getSearch2"
            ) {
                client
                    .getSearch()
                    .getSearch2(queryText, true, range, "statuses")
                    .doOnJson { json, value ->
                        logger.dd("type of value[" + value.javaClass.simpleName + "]")
                        // The raw JSON is parsed again only when the decoded value is Results;
                        // each entry of its "statuses" array is stored as its "id" paired with the
                        // status's full JSON text, and getJSONArray throws if that key is absent.
                        if (value is Results) {
                            val jsonObject = JSONObject(json)
                            val contentArray = jsonObject.getJSONArray("statuses")
                            val size2 = contentArray.length()
                            for (i in 0 until size2) {
                                val content = contentArray.getString(i)
                                val id = JSONObject(content).getString("id")
                                logger.dd("collected: id[$id]")
                                dumpInfoList.add(JsonDumpDataByString(id, content))
                            }
                        }
                    }
                    .execute()
            }
        logger.dd("result: accounts[" + result.accounts.size + "], statuses[" + result.statuses.size + "], hashtags[" + result.hashtags.size + "]")
        val pager = MstPager(range)
        // Only statuses are merged; the accounts and hashtags of the result are logged above and
        // otherwise dropped.
        return MastodonPagerTweetsMerger(logger).merge(statusList, pager, result.statuses, paneInfo, context)
    }
}
