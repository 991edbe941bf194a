/*
 * Resolves which account to use and builds a Mastodon API client for it. An account ID is either
 * the default marker, which is routed to the main account from AccountProvider, or it is looked up
 * in AccountRepository. The account found becomes a client carrying its instance name and access
 * token. Lookups return null when no account exists or when the main account is on Twitter, while
 * building from an explicit account always returns a client.
 */
package com.fennoria.core_fediverse

import com.fennoria.mst_core.MstConstants
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPAccount
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MastodonAccountProvider(
    private val logger: MyLogger,
): KoinComponent {
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    //=================================================================================================
    // MastodonClient取得系
    //=================================================================================================
    // アカウントを指定して MastodonClient インスタンスを生成する
    fun getMastodonClient(accountIdWIN: AccountIdWIN): MastodonClient? {
        // The default ID is not looked up directly but is replaced by the main account.
        if (accountIdWIN.accountId.isDefaultAccountId()) {
            // デフォルトアカウント指定
            logger.dd { "default" }
            return getMastodonClient()
        }

        // 指定に基づいてアカウント取得
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        if (account != null) {
            logger.dd { "[@" + account.screenName + "@" + account.instanceName + "]" + "[" + accountIdWIN + "]" }
            return getMastodonClient(account)
        }

        logger.ee("指定されたアカウントがありませんでした[$accountIdWIN]")
        return null
    }

    // メインアカウントを取得して MastodonClient インスタンスを生成する
    private fun getMastodonClient(): MastodonClient? {
        val mainUserIdInfo = accountProvider.mainAccountIdWIN
        // A Twitter main account has no Mastodon client, so null is returned before any repository
        // lookup.
        if (mainUserIdInfo.instanceName.isTwitter) {
            // Twitterアカウントならnullを返す
            return null
        }
        // アカウント取得
        val account = accountRepository.getAccountByAccountId(mainUserIdInfo)
            ?: return null
        return getMastodonClient(account)
    }

    // アカウントを指定して MastodonClient インスタンスを生成する
    fun getMastodonClient(account: TPAccount): MastodonClient {
        // Runs on every build, before the shared MstConstants.sOkHttpClientBuilder and sGson are
        // passed to the builder together with the instance name and token.
        MstUtil.initializeOkHttpClientBuilderInterceptors()
        return MastodonClient.Builder(
                account.instanceName.rawValue,
                MstConstants.sOkHttpClientBuilder,
                MstConstants.sGson).accessToken(account.token).build()
    }
}
