/*
 * Fetches the trends for one user-selected place and caches them as JSON per account and place.
 * The cache-file base class is given three things: the file store, a network fetch that returns
 * raw JSON text, and a parser that turns that text into Trends. The fetch runs inside the view
 * model's profile rate-limit delegate and the network-use counter.
 */
package com.fennoria.pf_tw.trend.repository

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import twitter4j.Trends
import twitter4j.TwitterObjectFactory

class TrendRepository(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val selectedPlace: UserSelectedPlace,
) : AbstractCacheFileRepository<Trends>(
    pagerFragmentViewModel.logger
) {
    private val accountId: AccountId = pagerFragmentViewModel.tabAccountIdWIN.accountId

    /**
     * The file name holds the woeid, so each place has its own cache file; woeid 1 gives
     * "trend_1.json".
     */
    override val store = AccountCacheFileDataStore(
        accountId,
        "trend_" + selectedPlace.woeid + ".json",
        15 * 60L
    )

    override suspend fun loadJsonFromAPI(): String {
        // The rate-limit key includes the place name, so each place is tracked on its own path.
        return pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
            "/twitter/trends/" + selectedPlace.name,
            "getPlaceTrends",
        ) {
            Stats.useNetworkConnection {
                val twitter = Twitter4JUtil.getTwitterInstance(accountId)
                TPTwitterAPIGate(logger).call("v1.getPlaceTrends") {
                    twitter.getV1()
                        .getPlaceTrends(selectedPlace.woeid)
                }
            }.let { response ->
                logger.dd { "trends: ${response.trends.size}" }
                // Raw JSON, not the Trends object, is returned so the base class can store it as
                // text; createObject parses it back.
                TwitterObjectFactory.getRawJSON(response)
            }
        }
    }

    override fun createObject(jsonText: String): Trends {
        return TwitterObjectFactory.createTrends(jsonText)
    }
}
