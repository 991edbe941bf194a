/*
 * Builds misskey4j clients for stored accounts, always against the serverName given to the
 * constructor rather than the account's own instanceName. The default account id resolves to the
 * main account from the injected AccountProvider, and any other id to an AccountRepository lookup.
 * Null results when the main account is flagged isTwitter or when the id matches no account.
 * getMisskeyInstance(TPAccount) picks the factory method by whether tokenSecret is empty.
 */
package com.fennoria.mst_core

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import jp.quasatro.util.MyLogger
import misskey4j.Misskey
import misskey4j.MisskeyFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MisskeyAccountProvider(
    private val serverName: String,
    private val logger: MyLogger
) : KoinComponent {
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    // Getter
    private val misskeyInstance: Misskey?
        get() {
            val mainAccountIdWIN = accountProvider.mainAccountIdWIN
            if (mainAccountIdWIN.instanceName.isTwitter) return null
            val account = accountRepository.getAccountByAccountId(mainAccountIdWIN) ?: return null
            return getMisskeyInstance(account)
        }

    // アカウント指定getter
    fun getMisskeyInstance(accountIdWIN: AccountIdWIN): Misskey? {
        return if (accountIdWIN.accountId.isDefaultAccountId()) {
            logger.dd("default")
            misskeyInstance
        } else {
            val account = accountRepository.getAccountByAccountId(accountIdWIN)
            if (account != null) {
                // The log states only whether a client secret exists, never its value.
                logger.dd(
                    "[@" + account.screenName + "@" + account.instanceName + "]" +
                            "[" + accountIdWIN + "]" +
                            if (account.tokenSecret.isEmpty()) " without clientSecret" else " with clientSecret"
                )
                getMisskeyInstance(account)
            } else {
                logger.ee("指定されたアカウントがありませんでした[$accountIdWIN]")
                null
            }
        }
    }

    fun getMisskeyInstance(account: TPAccount): Misskey {
        MstUtil.initializeOkHttpClientBuilderInterceptors()
        val clientSecret = account.tokenSecret
        val accessToken = account.token
        // An empty tokenSecret selects getInstanceWithOwnedAccessToken with just the token. A
        // non-empty one is passed to getInstance as the client secret beside the token.
        return if (clientSecret.isEmpty()) {
            MisskeyFactory.getInstanceWithOwnedAccessToken(serverName, accessToken)
        } else {
            MisskeyFactory.getInstance(serverName, clientSecret, accessToken)
        }
    }
}
