/*
 * Fetches the list of domains blocked by one instance, using a client that sends no account
 * credentials, and turns the JSON into DomainBlock objects through the two hooks the cache-file
 * repository base class declares. loadJsonFromAPI produces the raw text, and createObject parses
 * it, throwing when parsing yields null.
 */
package com.fennoria.login_fediverse.mastodon.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.exception.MastodonException

class MstDomainBlocksRepository(
    logger: MyLogger,
    private val instanceName: InstanceName
) : AbstractCacheFileRepository<List<DomainBlock>>(logger) {

    /**
     * The store is built from the same account id and file name for every instanceName, so it does
     * not vary with the instance being queried.
     */
    override val store = AccountCacheFileDataStore(AccountId("0"), "domain_blocks.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")

        val jsonTextArray = ArrayList<String>()

        Stats.useNetworkConnection {
            withContext(Dispatchers.Default) {
                // doOnJson is registered before execute, so each JSON text the response delivers
                // is collected before the join below.
                Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue)
                    .getPublic()
                    .instanceDomainBlocks
                    .doOnJson { json, _ ->
                        jsonTextArray.add(json)
                    }.execute()
            }
        }
        // Wraps the collected texts in brackets, so chunks a and b become [a,b]; if no callback
        // fired, the result is [].
        return "[" + jsonTextArray.joinToString(",") { it } + "]"
    }

    override fun createObject(jsonText: String): List<DomainBlock> {
        return MastodonObjectFactory(logger).createDomainBlocks(jsonText)
            ?: throw MastodonException("createDomainBlocks failed")
    }
}
