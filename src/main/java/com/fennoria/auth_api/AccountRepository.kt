/*
 * Defines the contract for an ordered store of accounts keyed by AccountIdWIN, covering lookup,
 * counting per service, editing, adding, reordering and deleting. Only getAccountIndex has a
 * default body, and it works over the accounts list, so the positions it returns are positions in
 * that list.
 */
package com.fennoria.auth_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount

interface AccountRepository {
    val accounts: List<TPAccount>
    /**
     * Scans linearly and returns the position of the first match. Returns -1 when there is no
     * match, so callers must check the result before using it as an index into accounts.
     */
    fun getAccountIndex(accountIdWIN: AccountIdWIN): Int {
        accounts.forEachIndexed { index, account ->
            if (account.accountIdWIN == accountIdWIN) {
                return index
            }
        }
        return -1
    }
    fun getAccountCount(vararg serviceTypes: ServiceType): Int
    fun getAccountByAccountId(accountIdWIN: AccountIdWIN): TPAccount?
    fun getAccountByScreenNameWIN(screenNameWIN: ScreenNameWIN, serviceType: ServiceType?): TPAccount?
    fun saveAccountAlias(accountIdWIN: AccountIdWIN, alias: String?): Boolean
    fun saveAccountColor(accountIdWIN: AccountIdWIN, color: Int?): Boolean
    fun updateAccount(account: TPAccount): Boolean
    /**
     * Replaces the stored token pair (Bluesky: access and refresh JWT). False when no account
     * matches.
     */
    fun updateAccountToken(accountIdWIN: AccountIdWIN, token: String, tokenSecret: String): Boolean
    fun updateAccountOAuth2Info(
        accountId: AccountId,
        accessToken: String,
        refreshToken: String,
        scopes: String,
        expiredAtMillis: Long?,
    ): Boolean
    fun addNewAccount(account: TPAccount)

    /**
     * Adds (or updates) the account of a finished login: the two auth tokens, the client key and
     * the client secret (Twitter: the consumer key and the web session cookie) as the service
     * gives them.
     */
    fun addNewAccount(
        accountId: AccountId,
        screenName: ScreenName,
        instanceName: InstanceName,
        authAccessToken: String,
        authAccessTokenSecret: String,
        authClientKey: String,
        authClientSecret: String?,
        serviceType: ServiceType,
    ) {
        addNewAccount(
            TPAccount(
                serviceType,
                accountId,
                screenName.withInstance(instanceName),
                authAccessToken,
                authAccessTokenSecret,
                authClientKey,
                null,
                null,
                null,
                null,
                authClientSecret,
                null,
                null,
            )
        )
    }
    fun moveAccount(fromIndex: Int, toIndex: Int)
    fun deleteAccount(accountIdWIN: AccountIdWIN): Boolean
    fun getAccountJsonForDebug(accountIdWIN: AccountIdWIN): String
}
