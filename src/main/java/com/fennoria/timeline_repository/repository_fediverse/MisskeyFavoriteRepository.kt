/*
 * Fetches the signed-in Misskey user's favorites for one pane page and returns them as a
 * MergeResult. A fresh pager delegate runs the shared fetch flow and calls back with a client. The
 * callback issues the favorites request under the profile rate limit, built from the pane's pager.
 * It returns the typed response items paired with per-item raw JSON dumps parsed from the same
 * response body.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.core.repository.MergeResult
import com.fennoria.core_fediverse.util.setPager
import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.shared_api.LastRequestDelegate

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import misskey4j.api.request.i.IFavoritesRequest
import misskey4j.api.response.i.IFavoritesResponse

import org.json.JSONArray
import org.json.JSONException

import kotlinx.coroutines.CoroutineScope

class MisskeyFavoriteRepository(
    private val logger: MyLogger,
    private val lastRequestDelegate: LastRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        accountIdWIN: AccountIdWIN,
        listData: LinkedList<ListData>
    ): MergeResult<IFavoritesResponse> {
        // A new delegate is built on every call. It receives the pane, pager, list and scope, and
        // the lambda below supplies the actual request.
        return MisskeyPagerFavoritesRepositoryDelegate(logger).fetchAsync(
            paneInfo, pager,
            accountIdWIN, listData, coroutineScope, lastRequestDelegate
        ) { misskey ->
            when (paneInfo.type) {
                PaneType.MKY_FAVORITE -> {
                    // The request runs inside withProfileRateLimit keyed by these two strings; the
                    // Pair built inside becomes the lambda's result.
                    lastRequestDelegate.withProfileRateLimit("/mk/i/favorites", "accounts.iFavorites") {
                        // setPager copies the pager's paging values into the request builder
                        // before it is built.
                        val result = misskey.accounts().iFavorites(IFavoritesRequest.builder().also{ it.setPager(pager) }.build())
                        val responseJsonString = result.json
                        val jsonDumpList = convertToJsonDumpList(responseJsonString)
                        // A null parsed body becomes an empty array, so an empty favorites list is
                        // returned instead of null.
                        val allFavoriteList = result.get() ?: emptyArray<IFavoritesResponse>()
                        Pair(allFavoriteList.toList(), jsonDumpList)
                    }
                }
                else -> throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
            }
        }
    }

    /**
     * Splits a JSON array body into one dump per element, keyed by that element's "id" string and
     * holding the element's full JSON text.
     */
    private fun convertToJsonDumpList(responseJsonString: String): List<JsonDumpDataByString> {
        val jsonDumpList = mutableListOf<JsonDumpDataByString>()
        try {
            val jsonArray = JSONArray(responseJsonString)
            val jn = jsonArray.length()
            (0 until jn).forEach { i ->
                val json = jsonArray.getJSONObject(i)
                val id = json.getString("id")
                jsonDumpList.add(JsonDumpDataByString(id, json.toString()))
            }
        } catch (e: JSONException) {
            // Parsing stops at the first error, but dumps already added are kept. For example, if
            // the third object lacks "id", the first two dumps are still returned.
            logger.ee(e)
        }
        return jsonDumpList
    }
}
