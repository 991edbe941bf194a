/*
 * Builds BlueskyClient instances from accounts stored in AccountRepository and writes refreshed
 * tokens back to it; Bsky4JUtil.executeWithAutoRetry uses both for one account.
 */
package com.fennoria.core_bsky

import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BskyAccountProvider(private val logger: MyLogger) : KoinComponent {
    private val accountRepository: AccountRepository by inject()

    fun getBlueskyClient(accountIdWIN: AccountIdWIN): BlueskyClient? {
        // Returns null when no account matches; the stored instance name is normalized into an
        // https URL with a trailing slash.
        val account = accountRepository.getAccountByAccountId(accountIdWIN) ?: return null
        return BlueskyClient(
            BskyInstance(account.instanceName.rawValue).toUri,
            account.token,
            account.tokenSecret,
            account.accountId.rawValue
        )
    }

    fun updateBlueskyAccessJwt(
        accountIdWIN: AccountIdWIN,
        accessJwt: String,
        refreshJwt: String
    ): Boolean {
        return accountRepository.updateAccountToken(
            accountIdWIN,
            accessJwt,
            refreshJwt,
        )
    }
}
