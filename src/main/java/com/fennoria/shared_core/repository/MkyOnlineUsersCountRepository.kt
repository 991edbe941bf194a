/*
 * Caches a server's online user count. JSON fetched from the public online-users endpoint is
 * stored in a cache file per instance name, then parsed down to the count as a Long.
 */
package com.fennoria.shared_core.repository

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MisskeyObjectFactory
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MkyOnlineUsersCountRepository(
    private val instanceName: InstanceName,
    logger: MyLogger
) : AbstractCacheFileRepository<Long>(logger) {
    override val store: AccountCacheFileDataStore =
        AccountCacheFileDataStore(AccountId("0"), "mky_online_users_count_$instanceName.json", 1 * 60L)

    override fun createObject(jsonText: String): Long {
        // Only the count field is kept, so the cached object is a plain Long.
        return MisskeyObjectFactory(logger).createOnlineUsersCount(jsonText).count
    }

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API")
        // The JSON text produced inside the IO block becomes the value of useNetworkConnection and
        // is returned as is.
        return Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                val misskey = Misskey4jUtil.getMisskeyPublicInstance(instanceName.rawValue)
                val misskeyRestApiResponse = misskey.meta().onlineUsersCount
                misskeyRestApiResponse.json
            }
        }
    }
}
