/*
 * Builds mastodon4j clients for stored accounts. getMastodonClient(AccountIdWIN) sends the default
 * id to the main account taken from the injected AccountProvider, and any other id to an
 * AccountRepository lookup. Both paths end in getMastodonClient(TPAccount), which creates a new
 * client on each call. Null comes back when the main account's instance is flagged isTwitter or
 * when no stored account matches the id.
 */
package com.fennoria.mst_core

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MastodonAccountProvider(
    private val logger: MyLogger
) : KoinComponent {

    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    // Getter
    private val mastodonClient: MastodonClient?
        get() {
            val mainAccountIdWIN = accountProvider.mainAccountIdWIN
            // A main account flagged isTwitter gets no Mastodon client, so the repository is not
            // queried for it.
            if (mainAccountIdWIN.instanceName.isTwitter) return null
            val account = accountRepository.getAccountByAccountId(mainAccountIdWIN) ?: return null
            return getMastodonClient(account)
        }

    // アカウント指定getter
    fun getMastodonClient(accountIdWIN: AccountIdWIN): MastodonClient? {
        return if (accountIdWIN.accountId.isDefaultAccountId()) {
            logger.dd("default")
            mastodonClient
        } else {
            val account = accountRepository.getAccountByAccountId(accountIdWIN)
            if (account != null) {
                logger.dd("[@${account.screenName}@${account.instanceName}][$accountIdWIN]")
                getMastodonClient(account)
            } else {
                logger.ee("指定されたアカウントがありませんでした[$accountIdWIN]")
                null
            }
        }
    }

    /**
     * Interceptor setup runs before the Builder takes the shared
     * MstConstants.sOkHttpClientBuilder, so every client shares that builder, the shared Gson and
     * its account's token.
     */
    fun getMastodonClient(account: TPAccount): MastodonClient {
        (MstUtil.initializeOkHttpClientBuilderInterceptors())
        return MastodonClient.Builder(
            account.instanceName.rawValue,
            MstConstants.sOkHttpClientBuilder,
            MstConstants.sGson
        )
            .accessToken(account.token)
            .build()
    }
}
