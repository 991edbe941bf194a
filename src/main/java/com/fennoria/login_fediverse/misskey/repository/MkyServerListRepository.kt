/*
 * Fetches the list of servers that run a given software type from a public GraphQL endpoint and
 * parses it into MkyServersList. It overrides AbstractCacheFileRepository: loadJsonFromAPI
 * supplies the raw JSON text, and createObject parses it with Gson. The store gives each software
 * type its own cache file, so the Misskey and Calckey lists are kept apart.
 */
package com.fennoria.login_fediverse.misskey.repository

import com.fennoria.core_fediverse.MkyConstants
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.login_fediverse.misskey.MkyServersList
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class MkyServerListRepository(
    logger: MyLogger,
    private val softwareType: SoftwareType,
) : AbstractCacheFileRepository<MkyServersList>(logger) {
    /**
     * rawValue is used both in the cache file name and as the softwarename filter in the query.
     */
    enum class SoftwareType(val rawValue: String) {
        Misskey("misskey"),
        Calckey("calckey"),
    }

    /**
     * The cache is stored under account id "0" with a name built from the software type; for
     * example, Calckey gives calckey_server_list.json.
     */
    override val store = AccountCacheFileDataStore(AccountId("0"), "${softwareType.rawValue}_server_list.json")

    override suspend fun loadJsonFromAPI(): String {
        logger.dd { "load from API" }

        val url = "https://api.fediverse.observer/"

        // The block's last expression, the body string, is what useNetworkConnection returns here.
        return Stats.useNetworkConnection {
            val client = MkyConstants.sOkHttpClientBuilder.build()

            // The GraphQL query is embedded as a JSON string value, so the Kotlin source writes
            // \\n and \\\" to send \n and \" inside the JSON.
            val query = "{" +
                "\"query\":\"{\\n  " +
                "nodes(softwarename: \\\"${softwareType.rawValue}\\\") {\\n" +
                "    domain\\n" +
                "    name\\n" +
                "    metatitle\\n" +
                "    detectedlanguage\\n" +
                "    metadescription\\n" +
                "    metaimage\\n" +
                "    onion\\n" +
                "    terms\\n" +
                "    pp\\n" +
                "    softwarename\\n" +
                "    daysmonitored\\n" +
                "    monthsmonitored\\n" +
                "    date_updated\\n" +
                "    date_laststats\\n" +
                "    date_created\\n" +
                "    countryname\\n" +
                "    lat\\n" +
                "    long\\n" +
                "    uptime_alltime\\n" +
                "    latency\\n" +
                "    sslexpire\\n" +
                "    total_users\\n" +
                "    active_users_monthly\\n" +
                "    active_users_halfyear\\n" +
                "    score\\n" +
                "    status\\n" +
                "    signup\\n" +
                "  }\\n" +
                "}\"}"
            val body = query.toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            // Both a bad request argument and an I/O failure are rethrown as MisskeyException, so
            // callers handle a single exception type.
            val response = try {
                client.newCall(request).execute()
            } catch (e: IllegalArgumentException) {
                throw MisskeyException(e)
            } catch (e: IOException) {
                throw MisskeyException(e)
            }

            // The status code is only logged, not checked, so the body is returned whatever the
            // code.
            val code = response.code
            val bodyString = response.body!!.string()
            logger.dd { "code[$code], body[${bodyString.length}]" }

            bodyString
        }
    }

    /**
     * Any Gson failure is logged and rethrown as MisskeyException instead of returning an empty
     * list.
     */
    override fun createObject(jsonText: String): MkyServersList {
        return try {
            MkyConstants.sGson.fromJson(jsonText, MkyServersList::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }
}
