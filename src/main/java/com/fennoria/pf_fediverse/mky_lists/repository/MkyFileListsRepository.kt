/*
 * Fetches the Misskey user lists of an account and keeps them as a JSON cache file for that
 * account. The two overrides give AbstractCacheFileRepository its data: loadJsonFromAPI returns
 * the raw JSON text from the server, and createObject turns that text into list entities. The API
 * call is counted by Stats and goes through a rate-limit delegate.
 */
package com.fennoria.pf_fediverse.mky_lists.repository

import com.fennoria.core_fediverse.LastMisskeyRequestDelegate
import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.api.request.UsersListsListRequest
import misskey4j.MisskeyException
import misskey4j.entity.List as MkyList
import org.json.JSONArray
import org.json.JSONException

class MkyFileListsRepository(
    private val accountIdWIN: AccountIdWIN,
    private val screenNameWIN: ScreenNameWIN?,
    logger: MyLogger
) : AbstractCacheFileRepository<List<MkyList>>(logger) {

    /**
     * The file name takes the screen name, or "me" when it is null, so a null screen name gives
     * "mky_lists_me.json"; the last argument is 24*60*60 = 86400.
     */
    override val store: AccountCacheFileDataStore =
        AccountCacheFileDataStore(accountIdWIN.accountId, "mky_lists_${screenNameWIN ?: "me"}.json", 24 * 60 * 60L)

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        val result = Stats.useNetworkConnection {
            val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            val delegate = LastMisskeyRequestDelegate(logger)
            // The call is made under the "/mk/LISTS" profile key, so the delegate's rate limit
            // covers it.
            delegate.withProfileRateLimit("/mk/LISTS", "getUserLists") {
                logger.dd { "getUserLists" }
                // The request is built with no options set.
                val option = UsersListsListRequest.builder().build()
                misskeyInstance.lists().list(option)
            }
        }
        // The !! throws if the response has no JSON.
        return result.json!!
    }

    override fun createObject(jsonText: String): List<MkyList> {
        try {
            val items = arrayListOf<MkyList>()

            val itemsJsonArray = JSONArray(jsonText)

            val createTimerStartMillis = System.currentTimeMillis()
            val size = itemsJsonArray.length()

            for (i in 0 until size) {
                // Each element is read as a string and parsed on its own. A MisskeyException logs
                // and skips only that element, so the result can hold fewer than size items.
                val item = itemsJsonArray.getString(i)
                try {
                    val factory = MisskeyObjectFactory(logger)
                    items += factory.createMkyList(item)
                } catch (e: MisskeyException) {
                    logger.e(e)
                }
            }

            // The elapsed time covers the whole loop and is logged with the element count. An
            // empty array gives an empty list.
            logger.ddWithElapsedTime("MisskeyObjectFactory: {elapsed}ms [${size}items]", createTimerStartMillis)

            return items
        } catch (e: JSONException) {
            // Malformed JSON is logged and then thrown again, so the caller still sees the
            // failure.
            logger.e(e)
            throw e
        }
    }
}
