package com.fennoria.core_tw.util

import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import org.koin.java.KoinJavaComponent
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * The account's OAuth 2.0 (PKCE) instance, for the calls that need OAuth 2.0's user context
 * (bookmarks). An expired token pair is refreshed (and stored) first.
 */
@Suppress("UnusedReceiverParameter")
@Throws(TwitterException::class)
fun Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId: AccountId): Twitter {
    val instanceProvider = TwitterInstanceProviderImpl()
    instanceProvider.refreshOAuth2TokenIfExpired(accountId, false)
    val accountRepository = KoinJavaComponent.get<AccountRepository>(AccountRepository::class.java)
    val account = accountRepository.getAccountByAccountId(accountId.withTwitterInstance)
        ?: throw TwitterException("no account[$accountId]")
    return instanceProvider.createOAuth2Instance(account)
}
