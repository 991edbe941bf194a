/*
 * Builds TaittsuuClient instances for stored accounts, taking the account repository, main-account
 * provider and flavor constants lazily from Koin. The lookup by AccountIdWIN either resolves a
 * default id through the main account or loads the given account from the repository. It then
 * hands the TPAccount to the factory overload, which sets up interceptors before requesting a
 * client with the account token, the flavor API key and the account cookie. Lookups return null
 * when no account is found.
 */
package com.fennoria.core_taittsuu

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import brisatro.TaittsuuClient
import brisatro.TaittsuuClientFactory

internal class TaittsuuAccountProvider(
    private val logger: MyLogger
) : KoinComponent {
    // 認証情報リポジトリ
    private val accountRepository: AccountRepository by inject()

    // Account情報プロバイダ
    private val accountProvider: AccountProvider by inject()

    // FlavorConstantsプロバイダ
    private val flavorConstants: FlavorConstants by inject()

    fun getTaittsuuInstance(accountIdWIN: AccountIdWIN): TaittsuuClient? {
        // A default account id is never looked up directly; it is replaced by the main account's
        // id in the private overload.
        return if (accountIdWIN.accountId.isDefaultAccountId()) {
            logger.dd { "default" }
            getTaittsuuInstance()
        } else {
            val account = accountRepository.getAccountByAccountId(accountIdWIN)
            if (account != null) {
                // Only whether tokenSecret is non-empty is logged, never its value.
                logger.dd { "[@${account.screenName}@${account.instanceName}][${accountIdWIN}]" +
                        if (account.tokenSecret.isNotEmpty()) " with clientSecret" else " without clientSecret"
                }
                return getTaittsuuInstance(account)
            }
            logger.ee("指定されたアカウントがありませんでした[${accountIdWIN}]")
            null
        }
    }

    private fun getTaittsuuInstance(): TaittsuuClient? {
        val accountIdWIN = accountProvider.mainAccountIdWIN
        // When the main account's instance name reports isTwitter, no client is built and the
        // repository is not queried.
        return if (accountIdWIN.instanceName.isTwitter) {
            null
        } else {
            val account = accountRepository.getAccountByAccountId(accountIdWIN) ?: return null
            getTaittsuuInstance(account)
        }
    }

    /**
     * 指定アカウントのTaittsuuクライアントを取得する
     */
    fun getTaittsuuInstance(account: TPAccount): TaittsuuClient {
        // Interceptor setup runs on every call, before the factory is asked for a client.
        TaiUtil.initializeOkHttpClientBuilderInterceptors()

        val token = account.token
        return TaittsuuClientFactory.getInstance(
            token,
            flavorConstants.taittsuuApiKey,
            account.twitterCookie
        )
    }
}
