/*
 * Keeps the account's Mastodon lists in a per-account JSON cache file and reloads them from the
 * API through the base repository. `loadJsonFromAPI` stores each list's raw JSON as one string
 * element of a JSON array. `createObject` reverses this by parsing each element into an `MstList`.
 */
package com.fennoria.pf_fediverse.mst_lists.repository

import com.fennoria.core_fediverse.LastMastodonRequestDelegate
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.core_fediverse.util.collectJsonToByString
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.MstList
import mastodon4j.api.exception.MastodonException
import org.json.JSONArray
import org.json.JSONException
import java.util.ArrayList
import java.util.HashMap

class MstFileListsRepository(
    private val accountIdWIN: AccountIdWIN,
    win: ScreenNameWIN?,
    logger: MyLogger
) : AbstractCacheFileRepository<List<MstList>>(logger) {
    override val store: AccountCacheFileDataStore

    init {
        // The file name depends on the screen name, for example a null `win` gives
        // "mst_lists_me.json". The third argument, 86400L, goes to the data store.
        store = AccountCacheFileDataStore(
            accountIdWIN.accountId,
            "mst_lists_" + (win ?: "me") + ".json",
            86400L
        )
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        var jsonText = ""
        Stats.useNetworkConnection {
            val mastodonClient = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
            // The insertion order of the map becomes the array order; entries that share a key
            // keep only the last value.
            val jsonTextMap = LinkedHashMap<String, String>()
            LastMastodonRequestDelegate(logger).withProfileRateLimit("/m/LISTS", "getUserLists") {
                logger.dd { "getUserLists" }
                mastodonClient.lists.lists.collectJsonToByString(jsonTextMap)
                    .execute()
            }
            val jsonArray = JSONArray()
            for (entry in jsonTextMap.entries) {
                // Values go in as strings, not JSON objects, which is why `createObject` reads
                // them back with `getString`.
                jsonArray.put(entry.value)
            }
            jsonText = jsonArray.toString()
        }
        return jsonText
    }

    override fun createObject(jsonText: String): List<MstList> {
        val list = ArrayList<MstList>()
        try {
            val jsonArray = JSONArray(jsonText)
            val startTime = System.currentTimeMillis()
            val size = jsonArray.length()
            for (i in 0 until size) {
                val jsonArrayText = jsonArray.getString(i)
                try {
                    val factory = MastodonObjectFactory(logger)
                    val status = factory.createMstList(jsonArrayText)
                    list.add(status)
                } catch (e: MastodonException) {
                    logger.e(e)
                }
            }
            logger.ddWithElapsedTime("MastodonObjectFactory: {elapsed}ms [" + size + "items]", startTime)
        } catch (e: JSONException) {
            logger.e(e)
            // A malformed outer array is logged and rethrown, so the caller sees the failure
            // instead of an empty list.
            throw e
        }

        return list
    }
}
