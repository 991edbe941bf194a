/*
 * Downloads the server list for one software type from a remote GraphQL endpoint and turns the
 * JSON text into an MkyServersList. The class plugs into AbstractCacheFileRepository by supplying
 * a file store, a parser (createObject) and a network loader (loadFromAPI) for the base class to
 * use.
 */
package com.fennoria.login_misskey

import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MkyConstants
import com.fennoria.shared_core.repository.AbstractCacheFileRepository
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import df.d1_2
import df.i_2
import jp.quasatro.util.MyLogger
import mastodon4j.api.exception.MastodonException
import misskey4j.MisskeyException
import java.io.IOException
import wf.b0_2
import wf.c0_2
import wf.x_2

class MkyServerListRepository(
    logger: MyLogger,
    private val softwareType: SoftwareType,
) : AbstractCacheFileRepository<MkyServersList>(logger) {
    /**
     * The store uses the fixed account id "0", so every account shares the list. The file name
     * carries the software type, so each type gets its own cache file: Calckey gives
     * "calckey_server_list.json".
     */
    override val store =
        AccountCacheFileDataStore(
            AccountId("0"),
            "${softwareType.rawValue}_server_list.json",
        )

    override fun createObject(jsonText: String): MkyServersList {
        return try {
            // Any parse failure is logged and rethrown as MisskeyException, so callers see a
            // single exception type for bad JSON text.
            MkyConstants.sGson.fromJson(jsonText, MkyServersList::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    override suspend fun loadFromAPI(): String {
        return logger.dd("load from API").run {
            val jsonText =
                Stats.useNetworkConnection {
                    i_2.g(d1_2.a()) {
                        val client = MkyConstants.sOkHttpClientBuilder.c()

                        // build request
                        val contentType = x_2.e.a("application/json; charset=utf-8")
                        // rawValue is spliced unescaped into the already escaped query text, so
                        // Misskey yields softwarename: \"misskey\".
                        val requestBody = c0_2.Companion.c(
                            "{\"query\":\"{\\n  nodes(softwarename: \\\"" + softwareType.rawValue +
                                "\\\") {\\n    domain\\n    name\\n    metatitle\\n    detectedlanguage\\n    metadescription\\n    metaimage\\n    onion\\n    terms\\n    pp\\n    softwarename\\n    daysmonitored\\n    monthsmonitored\\n    date_updated\\n    date_laststats\\n    date_created\\n    countryname\\n    lat\\n    long\\n    uptime_alltime\\n    latency\\n    sslexpire\\n    total_users\\n    active_users_monthly\\n    active_users_halfyear\\n    score\\n    status\\n    signup\\n  }\\n}\"}",
                            contentType,
                        )

                        // Argument and I/O failures from sending the request are wrapped as
                        // MisskeyException, and any other exception passes through unchanged.
                        val response =
                            try {
                                client
                                    .b(b0_2.a_2()
                                        .u("https://api.fediverse.observer/")
                                        .n(requestBody)
                                        .b()
                                    )
                                    .e()
                            } catch (e: IllegalArgumentException) {
                                throw MisskeyException(e)
                            } catch (e: IOException) {
                                throw MisskeyException(e)
                            }

                        val responseBody = response.a()
                        // The body text becomes the block's result, or null when there is no body.
                        // Its length is logged next to the response code.
                        responseBody?.k().also {
                            logger.dd("code[${response.j()}], body[${it?.length}]")
                        }
                    }
                }
            // A null result ends in MastodonException, not MisskeyException.
            jsonText ?: run {
                logger.ww("jsonText is null")
                throw MastodonException("jsonText is null")
            }
        }
    }

    /**
     * rawValue serves both as the cache file name prefix and as the softwarename filter in the
     * query.
     */
    enum class SoftwareType(
        val rawValue: String,
    ) {
        Misskey("misskey"),
        Calckey("calckey"),
    }
}
