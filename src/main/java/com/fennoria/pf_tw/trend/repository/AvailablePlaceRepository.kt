/*
 * Fetches the places that have trends from the Twitter v1 API for one account and keeps them in a
 * cache file. loadJsonFromAPI runs the request inside the profile rate-limit wrapper and the
 * network counter, then turns each Location into its raw JSON string; createObject does the
 * reverse when the cached text is read.
 */
package com.fennoria.pf_tw.trend.repository

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Twitter4JUtil
import twitter4j.JSONArray
import twitter4j.Location
import twitter4j.TwitterObjectFactory

/**
 * The places that have trends (GET trends/available), kept in the account's cache file as a JSON
 * array of the raw location objects.
 */
class AvailablePlaceRepository(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
) : AbstractCacheFileRepository<List<Location>>(
    pagerFragmentViewModel.logger
) {
    /**
     * Read once at construction, so the cache file and the API calls both use the same account.
     */
    private val accountId: AccountId = pagerFragmentViewModel.tabAccountIdWIN.accountId

    override val store = AccountCacheFileDataStore(
        accountId,
        AVAILABLE_PLACE_CACHE_FILENAME,
    )

    override suspend fun loadJsonFromAPI(): String {
        return pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
            "/twitter/available",
            "getAvailableTrends",
        ) {
            Stats.useNetworkConnection {
                val twitter = Twitter4JUtil.getTwitterInstance(accountId)
                TPTwitterAPIGate(logger).call("v1.getAvailableTrends") {
                    twitter.getV1().availableTrends
                }
            }.let { locations ->
                logger.dd { "available places: ${locations.size}" }
                val jsonArray = JSONArray()
                for (location in locations) {
                    // Each element is put as a string, not as a nested object, which is why
                    // createObject reads them back with getString.
                    jsonArray.put(TwitterObjectFactory.getRawJSON(location))
                }
                jsonArray.toString()
            }
        }
    }

    override fun createObject(json: String): List<Location> {
        val array = JSONArray(json)
        // An empty cached array yields an empty list.
        return (0 until array.length()).map { TwitterObjectFactory.createLocation(array.getString(it)) }
    }

    companion object {
        private const val AVAILABLE_PLACE_CACHE_FILENAME = "available.json"
    }
}
