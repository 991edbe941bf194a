/*
 * Loads the Mastodon server directory for a given query, going through a file cache. Each call
 * builds a new ServerListRepository with the app's main OkHttp client, the query and the cache
 * file name. loadAsyncOrNull, in the shared cache base class, decides between the stored file and
 * loadJsonFromAPI. Network errors and non-success responses are raised as MastodonException, and
 * createObject turns the JSON into entries.
 */
package com.fennoria.login_fediverse.mastodon.repository

import android.content.Context
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.login_fediverse.mastodon.MstInstanceEntry
import com.fennoria.login_fediverse.mastodon.MstInstanceListResult
import com.fennoria.mst_core.MstConstants
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import mastodon4j.api.exception.MastodonException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Fetches the list of Mastodon servers from the instances.social directory, cached per query in
 * its own file.
 */
class MastodonServersFetcher(private val logger: MyLogger) {

    /**
     * @param query the list query (count, minimum users, order, language), e.g. "?count=100&..."
     * @return the servers, or null when neither the cache nor the directory gives them
     */
    suspend fun searchServers(
        context: Context,
        query: String,
        cacheFileName: String,
        forceRefresh: Boolean = false,
    ): List<MstInstanceEntry>? {
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient
        return ServerListRepository(logger, client, query, cacheFileName)
            .loadAsyncOrNull(forceRefresh)
    }

    private class ServerListRepository(
        logger: MyLogger,
        private val client: OkHttpClient,
        private val query: String,
        cacheFileName: String,
    ) : AbstractCacheFileRepository<List<MstInstanceEntry>>(logger) {

        /**
         * The store uses the fixed account id "0", so results for different queries stay apart
         * only when callers pass different cache file names.
         */
        override val store = AccountCacheFileDataStore(AccountId("0"), cacheFileName)

        override suspend fun loadJsonFromAPI(): String {
            // The query is appended as is and must carry its own "?"; example: "?count=100" gives
            // ".../instances/list?count=100".
            val url = "https://instances.social/api/1.0/instances/list$query"
            logger.dd { "load from API: $url" }
            return Stats.useNetworkConnection {
                val request = Request.Builder().url(url).build()
                val response = try {
                    client.newCall(request).execute()
                } catch (e: IOException) {
                    throw MastodonException(e)
                }
                response.use {
                    // The body is read before the status check; use closes the response on both
                    // paths, and a missing body becomes an empty string.
                    val body = it.body?.string() ?: ""
                    if (!it.isSuccessful) {
                        throw MastodonException("instances list: ${it.code} ${it.message}")
                    }
                    body
                }
            }
        }

        override fun createObject(json: String): List<MstInstanceEntry> {
            // Only the instances list of the parsed result is returned.
            return MstConstants.sGson.fromJson(json, MstInstanceListResult::class.java).instances
        }
    }
}
