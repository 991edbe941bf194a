/*
 * Fetches the emoji reactions made by the tab's Misskey account and hands them to the pager
 * delegate, which merges them into the pane's list. The fetcher builds the request from the
 * account id and pager and calls the API under a profile rate limit. It returns the typed
 * reactions paired with one raw JSON dump per element.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.util.setPager
import com.fennoria.core.repository.MergeResult
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import misskey4j.api.request.users.UsersReactionsRequest
import misskey4j.api.response.notes.UsersReactionsResponse
import org.json.JSONArray
import org.json.JSONException

class MisskeyUserReactionsRepository(
    private val logger: MyLogger,
    internal val lastMisskeyRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(info: PaneInfo, pager: MkyPager, win: AccountIdWIN, statusList: LinkedList<ListData>)
            : MergeResult<UsersReactionsResponse> {
        return MisskeyPagerUserReactionsRepositoryDelegate(logger).fetchAsync(
            paneInfo = info,
            pager = pager,
            tabAccountIdWIN = win,
            statusList = statusList,
            coroutineScope = coroutineScope,
            lastRequestDelegate = lastMisskeyRequestDelegate,
            fetcher = { misskey ->
            when (info.type) {
                // Only MKY_EMOJI_REACTIONS panes are served; any other pane type makes the fetcher
                // throw IllegalArgumentException.
                PaneType.MKY_EMOJI_REACTIONS -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/users/reactions", "users.reactions") {
                        val request = UsersReactionsRequest.builder()
                            .userId(win.accountId.value)
                            .apply { setPager(pager) }
                            .build()
                        val response = misskey.users().reactions(request)
                        // The raw response text is split into per-element dumps keyed by id,
                        // alongside the typed list from get().
                        val dumpList = convertToJsonDumpList(response.json)
                        val statusList = response.get().toList()
                        Pair(statusList, dumpList)
                    }
                }
                else -> throw IllegalArgumentException("illegal paneType[${info.type}]")
            }
        })
    }

    /**
     * Parses a JSON array string into one entry per element, keyed by its "id" field and holding
     * the element re-serialized. For example, [{"id":"a"},{"id":"b"}] yields two entries, with ids
     * a and b. On a JSONException, such as a non-array string, a non-object element or a missing
     * id, the error is logged and the entries built so far are returned. A bad element therefore
     * shortens the list rather than failing the fetch.
     */
    internal fun convertToJsonDumpList(jsonStr: String) : List<JsonDumpDataByString> {
        val resultList = mutableListOf<JsonDumpDataByString>()
        try {
            val jsonArray = JSONArray(jsonStr)
            val nodeLength = jsonArray.length()
            for (i in 0 until nodeLength) {
                val jsonObject = jsonArray.getJSONObject(i)
                val id = jsonObject.getString("id")
                val json = jsonObject.toString()
                resultList.add(JsonDumpDataByString(id, json))
            }
        } catch (e: JSONException) {
            logger.ee(e)
        }
        return resultList
    }
}
