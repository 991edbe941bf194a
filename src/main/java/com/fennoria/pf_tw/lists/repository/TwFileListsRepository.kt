/*
 * Supplies AbstractCacheFileRepository with a signed-in account's own Twitter lists, or the lists
 * a user belongs to, cached as raw JSON in a per-account file. The constructor picks the file name
 * and a one-day lifetime from the pane type. loadJsonFromAPI fetches the JSON text through the v1
 * API, and createObject turns that text back into UserList objects. Only TW_LISTS and
 * TW_LISTS_MEMBERSHIPS are accepted; any other pane type throws IllegalArgumentException both here
 * and when loading.
 */
package com.fennoria.pf_tw.lists.repository

import com.fennoria.core_tw.LastTwitterRequestDelegate
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.json.JSONException
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class TwFileListsRepository(
    private val accountId: AccountId,
    private val screenName: String?,
    private val paneInfo: PaneInfo,
    logger: MyLogger
) : AbstractCacheFileRepository<List<UserList>?>(logger) {

    override val store: AccountCacheFileDataStore

    init {
        // A null screenName stands for the signed-in account. For example, TW_LISTS with
        // screenName "alice" gives "lists_alice.json", while a null name gives "lists_me.json", so
        // each user and pane kind gets its own cache file.
        val suffixFileName = when (paneInfo.type) {
            PaneType.TW_LISTS -> {
                "lists_" + (screenName ?: "me") + ".json"
            }
            PaneType.TW_LISTS_MEMBERSHIPS -> {
                "lists_memberships_" + (screenName ?: "me") + ".json"
            }
            else -> {
                throw IllegalArgumentException("paneInfo.type=${paneInfo.type}")
            }
        }
        // cache is valid for one day
        store = AccountCacheFileDataStore(
            accountId,
            suffixFileName,
            (24 * 60 * 60).toLong()
        )
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }
        // Stays an empty string if the network block assigns nothing, and that empty text is what
        // gets returned.
        var jsonText: String? = ""

        Stats.useNetworkConnection {
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            when (paneInfo.type) {
                PaneType.TW_LISTS -> {
                    // Each branch runs under its own rate-limit profile key and goes through
                    // TPTwitterAPIGate, labelled with the v1 method it calls.
                    LastTwitterRequestDelegate(logger).withProfileRateLimit(
                        "/twitter/LISTS",
                        "getUserLists"
                    ) {
                        // With no screenName the lists are requested by the account's numeric id,
                        // otherwise by screen name.
                        val lists = if (screenName == null) {
                            logger.dd { "getUserLists[${accountId.toString()}]" }
                            TPTwitterAPIGate(logger).call("v1.getUserLists") {
                                twitter.getV1().getUserLists(accountId.valueAsLong, true)
                            }
                        } else {
                            logger.dd { "getUserLists[${screenName}]" }
                            TPTwitterAPIGate(logger).call("v1.getUserLists") {
                                twitter.getV1().getUserLists(screenName, true)
                            }
                        }
                        // The raw JSON of the response is kept, not the parsed objects, because
                        // createObject rebuilds the lists from this text.
                        jsonText = TwitterObjectFactory.getRawJSON(lists)
                    }
                }
                PaneType.TW_LISTS_MEMBERSHIPS -> {
                    LastTwitterRequestDelegate(logger).withProfileRateLimit(
                        "/twitter/LISTS_MEMBERSHIPS", "getUserListMemberships"
                    ) {
                        val lists = if (screenName != null) {
                            logger.dd { "getUserListMemberships[${screenName}]" }
                            TPTwitterAPIGate(logger).call("v1.getUserListMemberships") {
                                // A cursor of -1 asks for the first page only, so memberships
                                // beyond that page are not fetched.
                                twitter.getV1().getUserListMemberships(screenName, -1L)
                            }
                        } else {
                            logger.dd { "getUserListMemberships[${accountId.toString()}]" }
                            TPTwitterAPIGate(logger).call("v1.getUserListMemberships") {
                                twitter.getV1().getUserListMemberships(accountId.valueAsLong, -1L)
                            }
                        }
                        jsonText = TwitterObjectFactory.getRawJSON(lists)
                    }
                }
                else -> {
                    throw IllegalArgumentException("paneInfo.type=${paneInfo.type}")
                }
            }
        }

        // A null from getRawJSON is turned into an empty string so the method never returns null.
        return jsonText ?: ""
    }

    /**
     * Whenever it returns, the result is a non-null list, even though the declared type allows
     * null. Malformed outer JSON is logged and rethrown, so nothing is returned in that case.
     */
    override fun createObject(jsonText: String): List<UserList>? {
        val result = ArrayList<UserList>()
        try {
            val array = JSONArray(jsonText)
            val start = System.currentTimeMillis()
            val length = array.length()
            for (i in 0 until length) {
                val rawJson = array.getString(i)
                // An element that Twitter4J cannot parse is logged and skipped. The result can
                // then hold fewer items than the array.
                try {
                    result.add(
                        TwitterObjectFactory.createUserList(rawJson)
                    )
                } catch (e: TwitterException) {
                    logger.e(e)
                }

            }
            // Logs the parse time in milliseconds together with the array length, which counts
            // skipped elements as well.
            logger.ddWithElapsedTime(
                "TwitterObjectFactory: {elapsed}ms [" + length + "items]",
                start
            )
        } catch (e: JSONException) {
            logger.ee(e)
            throw e
        }

        return result
    }
}
