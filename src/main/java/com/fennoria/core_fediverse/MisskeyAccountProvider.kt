/*
 * Builds misskey4j clients for stored accounts, always against the serverName given to the
 * constructor. The AccountIdWIN overload sends the default id through the private overload, which
 * resolves the main account. Any other id is looked up in the injected repository. Both paths end
 * in the TPAccount overload, which creates the client. A lookup miss gives null rather than an
 * exception.
 */
package com.fennoria.core_fediverse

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
    private val logger: MyLogger,
) : KoinComponent {

    private val accountRepository: AccountRepository by inject()

    private val accountProvider: AccountProvider by inject()

    fun getMisskeyInstance(accountIdWIN: AccountIdWIN): Misskey? {
        if (accountIdWIN.accountId.isDefaultAccountId) {
            logger.dd { "default" }
            return getMisskeyInstance()
        }

        val account = accountRepository.getAccountByAccountId(accountIdWIN)
        return if (account != null) {
            logger.dd {
                val clientSecretLabel = if (account.tokenSecret.isEmpty()) " without clientSecret" else " with clientSecret"
                "[@${account.screenName}@${account.instanceName}][${accountIdWIN}]$clientSecretLabel"
            }
            getMisskeyInstance(account)
        } else {
            logger.ee("指定されたアカウントがありませんでした[$accountIdWIN]")
            null
        }
    }

    /**
     * Returns null when the main account is on Twitter or is not in the repository.
     */
    private fun getMisskeyInstance(): Misskey? {
        val accountIdWin = accountProvider.mainAccountIdWIN

        return if (accountIdWin.instanceName.isTwitter) {
            null
        } else {
            val account = accountRepository.getAccountByAccountId(accountIdWin)
            if (account == null) {
                null
            } else {
                getMisskeyInstance(account)
            }
        }
    }

    fun getMisskeyInstance(account: TPAccount): Misskey {
        // Runs on every call, before either factory method.
        MstUtil.initializeOkHttpClientBuilderInterceptors()

        val token = account.token
        val sec = account.tokenSecret

        // An empty tokenSecret selects the factory that takes only the access token; otherwise the
        // secret is passed along with the token. If either factory returns null, !! throws a
        // NullPointerException.
        return if (sec.isEmpty()) {
            // clientSecret がない場合はアクセストークンのみで生成する
            MisskeyFactory.getInstanceWithOwnedAccessToken(
                serverName,
                token
            )!!
        } else {
            MisskeyFactory.getInstance(
                serverName,
                sec,
                token
            )!!
        }
    }
}
