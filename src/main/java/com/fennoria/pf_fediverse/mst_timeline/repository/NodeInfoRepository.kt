/*
 * Fetches a host's nodeinfo 2.0 JSON over HTTPS and parses it into a NodeInfo. Caching is left to
 * AbstractCacheFileRepository through the store file. loadJsonFromAPI supplies the raw text and
 * createObject turns it into the object.
 */
package com.fennoria.pf_fediverse.mst_timeline.repository

import org.koin.core.component.KoinComponent

import com.fennoria.mst_core.MstConstants
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class NodeInfoRepository(
    logger: MyLogger,
    private val hostName: String,
) : AbstractCacheFileRepository<NodeInfo>(logger), KoinComponent {
    /**
     * The account id is fixed at "0", so the cache file name depends only on the host name.
     */
    override val store = AccountCacheFileDataStore(AccountId("0"), "nodeinfo_$hostName.json")
    val nodeInfoUrl = "https://$hostName/nodeinfo/2.0"

    override suspend fun loadJsonFromAPI(): String {
        val client = MyContext.getContext().asMainOkHttpClientProvider().provideOkHttpClient
        // Only the body half of the response pair is used; the !! throws if the download produced
        // no body.
        return TkUtil.downloadStringWithRedirectAsResponsePair(client, nodeInfoUrl).second!!
    }

    override fun createObject(jsonText: String): NodeInfo {
        try {
            val gson = MstConstants.sGson
            return gson.fromJson(jsonText, NodeInfo::class.java)
        } catch (e: Throwable) {
            // Logs the parse failure and rethrows it, so callers still see the error.
            logger.ee(e)
            throw e
        }
    }
}
