package com.fennoria.auth_api

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import java.io.File
import twitter4j.Twitter

/**
 * The current (main) account and per-account helpers.
 */
interface AccountProvider {

    val isAlreadyLogin: Boolean

    val mainAccountId: AccountId

    val mainAccountIdWIN: AccountIdWIN

    val mainAccountInstanceName: InstanceName?

    val mainAccountServiceType: ServiceType

    val mainAccountScreenName: ScreenName?

    val mainAccountScreenNameWIN: ScreenNameWIN?

    val isValidTwitterConsumerKey: Boolean

    fun isValidConsumerKey(): Boolean

    fun getMyScreenNameOfTwitter(accountId: AccountId): ScreenName?

    fun getMyScreenName(accountId: AccountId): String?

    fun saveCurrentAccountToSharedPreferences(account: TPAccount)

    fun removeCurrentAccount()

    /**
     * The Twitter instance of the main account.
     */
    val twitterInstance: Twitter

    fun getTwitterInstanceByAccountId(accountId: AccountId): Twitter

    /**
     * The file of the account's cache directory that holds fileName.
     */
    fun getAccountCacheFile(accountId: AccountId, fileName: String): File

    fun dumpAccountCacheFile(accountId: AccountId, fileName: String, json: String)

    /**
     * Null when the file does not exist or cannot be read.
     */
    fun loadAccountCacheFile(accountId: AccountId, fileName: String): String?
}
