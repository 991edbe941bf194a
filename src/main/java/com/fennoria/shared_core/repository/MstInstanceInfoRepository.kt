/*
 * Fetches a server's instance information as JSON and parses it into an Instance, with caching
 * left to the base repository through the store. If a registered account lives on that server, its
 * authenticated client is used; otherwise a public client is used. Any failure in the request is
 * logged and rethrown as a MastodonException, so callers only need to handle that one type.
 */
package com.fennoria.shared_core.repository

import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Stats
import com.fennoria.mst_core.MastodonObjectFactory
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Instance
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * インスタンスの情報を取得する。
 *
 * @param logger logger
 */
class MstInstanceInfoRepository(
    logger: MyLogger,
    val instanceName: InstanceName
) : AbstractCacheFileRepository<Instance>(logger), KoinComponent {
    /**
     * The account id is fixed, so the cache file depends only on the instance name and is shared
     * by every account on that server.
     */
    override val store =
        AccountCacheFileDataStore(AccountId("0"), "instance_info_${instanceName}.json")

    /**
     * Resolved lazily through Koin on first use.
     */
    private val accountRepository: AccountRepository by inject()

    override suspend fun loadJsonFromAPI(): String {
        logger.dd("load from API[${instanceName}]")
        var jsonText = ""
        Stats.useNetworkConnection {
            withContext(Dispatchers.IO) {
                // アカウントが設定されているなら認証ありクライアントを使う
                val account = accountRepository.accounts.firstOrNull { it.instanceName == instanceName }
                val client = if (account != null) {
                    Mastodon4jUtil.getMastodonClient(account, logger)
                } else {
                    Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue)
                }

                try {
                    client!!.getPublic().getInstance()
                        .doOnJson { json, _ ->
                            jsonText = json
                        }
                        .execute()
                } catch (e: Exception) {
                    logger.ee(e)
                    // An existing MastodonException is rethrown as it is, and any other exception
                    // is wrapped, so the original cause is kept.
                    throw if (e is MastodonException) e else MastodonException(e)
                }
            }
        }

        // Holds the text set by the doOnJson callback and stays empty if that callback never runs.
        return jsonText
    }

    override fun createObject(jsonText: String): Instance {
        // Unlike the announcements repository, the parse result is returned with no fallback
        // value.
        return MastodonObjectFactory(logger).createInstance(jsonText)
    }
}
