/*
 * Fetches the account's Misskey favorites for one pane through a pager delegate and returns the
 * delegate's MergeResult. The delegate is given a lambda that receives the Misskey client, and
 * `outNewestList` and the coroutine scope are handed to it unchanged. Inside the lambda the
 * request runs under `withProfileRateLimit`, is paged by `pager`, and yields the typed favorites
 * paired with one JSON dump per item. `convertToJsonDumpList` builds those dumps by splitting the
 * raw response array.
 */
package com.fennoria.timeline_repository.repository

import com.fennoria.db_api.JsonDumpDataByString
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.util.setPager
import com.fennoria.timeline_repository.merger.MergeResult
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import misskey4j.api.request.i.IFavoritesRequest
import misskey4j.api.response.i.IFavoritesResponse
import org.json.JSONArray
import org.json.JSONException

class MisskeyFavoriteRepository(
    private val logger: MyLogger,
    internal val lastMisskeyRequestDelegate: LastMisskeyRequestDelegate,
    private val coroutineScope: CoroutineScope
) {
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        pager: MkyPager,
        accountIdWIN: AccountIdWIN,
        outNewestList: LinkedList<ListData>
    ): MergeResult<IFavoritesResponse> {
        // A fresh delegate is built on every call, so nothing is carried between fetches except
        // the constructor fields.
        val delegate = MisskeyPagerFavoritesRepositoryDelegate(logger)

        return delegate.fetchAsync(
            paneInfo,
            pager,
            accountIdWIN,
            outNewestList,
            coroutineScope
        ) { misskey ->
            when (paneInfo.type) {
                // Only the MKY_FAVORITE pane type is served here; any other type throws
                // IllegalArgumentException from inside the fetch lambda.
                PaneType.MKY_FAVORITE -> {
                    lastMisskeyRequestDelegate.withProfileRateLimit("/mk/i/favorites", "accounts.iFavorites") {
                        val accounts = misskey.accounts()
                        val request = IFavoritesRequest.builder().apply { setPager(pager) }.build()
                        val async = accounts.iFavorites(request)
                        // The raw JSON text is turned into per-item dumps alongside the typed
                        // objects, so both describe the same response.
                        val jsonList = convertToJsonDumpList(async.json)
                        // A null result from `get()` becomes an empty list, so the first element
                        // of the pair is never null.
                        Pair(async.get()?.toList() ?: listOf(), jsonList)
                    }
                }
                else -> throw IllegalArgumentException("illegal paneType[${paneInfo.type}]")
            }
        }
    }

    internal fun convertToJsonDumpList(jsonString: String): List<JsonDumpDataByString> {
        val list = mutableListOf<JsonDumpDataByString>()
        // On any JSONException the error is logged and whatever was parsed so far is returned: if
        // the third element lacks "id", the list holds only the first two dumps.
        try {
            val jsonArray = JSONArray(jsonString)
            for (index in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(index)
                list.add(
                    JsonDumpDataByString(
                        jsonObject.getString("id"),
                        jsonObject.toString()
                    )
                )
            }
        } catch (e: JSONException) {
            logger.ee(e)
        }
        return list
    }

}
