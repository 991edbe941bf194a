/*
 * Keeps the current main account in the app's shared preferences under fixed keys, which carry a
 * Twitter prefix even when the account is Mastodon or another service.
 * saveCurrentAccountToSharedPreferences writes every key in one commit, and removeCurrentAccount
 * clears the same set. Every getter reads the preferences afresh on each access, so nothing is
 * cached between calls. When the stored service type is missing or unreadable, the service type is
 * derived from the instance name.
 */
package com.fennoria.auth_impl

import android.content.Context
import android.content.SharedPreferences

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount

import jp.quasatro.util.MyLog
import jp.quasatro.util.StorageUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.Twitter

import java.io.File
import java.io.IOException

internal class AccountProviderImpl(private val context: Context) : AccountProvider, KoinComponent {
    private val flavorConstants: FlavorConstants by inject()
    private val twitterInstanceProvider: TwitterInstanceProvider by inject()

    /**
     * Because getInstanceNameString supplies a default, an absent key yields the Twitter instance
     * here rather than null.
     */
    override val mainAccountInstanceName: InstanceName?
        get() = getInstanceNameString(PrefUtil.sharedPreferences)?.let { InstanceName(it) }

    override val mainAccountServiceType: ServiceType
        get() {
            val serviceTypeString = PrefUtil.sharedPreferences.getString("MainAccountServiceType", null)
            return if (serviceTypeString != null) {
                // A stored string that ServiceType does not recognise falls back to the same
                // instance-based rule as a missing key.
                ServiceType.fromString(serviceTypeString) ?: fallbackServiceType()
            } else {
                fallbackServiceType()
            }
        }

    // Any instance other than Twitter is treated as Mastodon
    private fun fallbackServiceType(): ServiceType {
        val instanceName = mainAccountInstanceName
        // For example, an absent InstanceName key reads as the Twitter name and gives Twitter,
        // while any other stored instance name gives Mastodon.
        return if (instanceName != null && instanceName != InstanceName.Twitter) {
            ServiceType.Mastodon
        } else {
            ServiceType.Twitter
        }
    }

    /**
     * Being logged in means only that a legacy token is stored under this key, whatever the
     * service.
     */
    private val currentToken: String?
        get() {
            return PrefUtil.sharedPreferences.getString("TwitterToken", null)
        }

    override val isAlreadyLogin: Boolean
        get() {
            return currentToken != null
        }

    override fun getMyScreenNameOfTwitter(accountId: AccountId): ScreenName? {
        // Builds a new repository on each call and looks the ID up on the Twitter instance. If it
        // is not found, the call falls back to the main account's screen name, whatever service
        // that account uses.
        val account = AccountRepositoryImpl(context).getAccountByAccountId(accountId.withTwitterInstance)
        if (account != null) {
            return account.screenName // use account info
        }
        return mainAccountScreenName
    }

    override fun saveCurrentAccountToSharedPreferences(account: TPAccount) {
        val accountId = account.accountId
        val screenNameWIN = account.screenNameWIN
        val token = account.token
        val tokenSecret = account.tokenSecret
        // Accounts that are not Twitter accounts store an empty consumer key and no cookie, so any
        // earlier TwitterCookie entry is removed below.
        val (consumerKey, twitterCookie) = if (account.serviceType == ServiceType.Twitter) {
            Pair(account.consumerKey, account.twitterCookie)
        } else {
            Pair("", null)
        }
        val serviceType = account.serviceType
        MyLog.dd("[$accountId][$screenNameWIN]")
        val editor = PrefUtil.sharedPreferences.edit()
        editor.putString("TwitterToken", token)
        editor.putString("TwitterTokenSecret", tokenSecret)
        editor.putString("TwitterUserIdAsString", accountId.rawValue)
        editor.putString("TwitterScreenName", screenNameWIN.screenName.rawValue)
        editor.putString("TwitterConsumerKey", consumerKey)
        editor.putString("InstanceName", screenNameWIN.instanceName.rawValue)
        if (twitterCookie != null) {
            editor.putString("TwitterCookie", twitterCookie)
        } else {
            editor.remove("TwitterCookie")
        }
        editor.putString("MainAccountServiceType", serviceType.rawValue)
        // commit writes synchronously and applies all keys together, so the getters never see a
        // mix of the old and new account.
        editor.commit()
        MyLog.dd("saved [$accountId][$screenNameWIN]")
    }

    override fun removeCurrentAccount() {
        val editor = PrefUtil.sharedPreferences.edit()
        editor.remove("TwitterToken")
        editor.remove("TwitterTokenSecret")
        // Also drops the older Long-typed user ID key, which getMainAccountId still reads as a
        // fallback.
        editor.remove("TwitterUserId")
        editor.remove("TwitterUserIdAsString")
        editor.remove("TwitterScreenName")
        editor.remove("TwitterConsumerKey")
        editor.remove("InstanceName")
        editor.remove("TwitterCookie")
        editor.remove("MainAccountServiceType")
        editor.commit()
    }

    override val mainAccountId: AccountId
        get() = getMainAccountId(PrefUtil.sharedPreferences)

    override val mainAccountIdWIN: AccountIdWIN
        get() {
            val preferences = PrefUtil.sharedPreferences
            // A missing instance name resolves to the Twitter instance, so this never fails for
            // lack of stored data.
            return AccountIdWIN(
                    getMainAccountId(preferences),
                    InstanceName(getInstanceNameString(preferences) ?: InstanceName.Twitter.rawValue)
            )
        }

    override val mainAccountScreenName: ScreenName?
        get() = PrefUtil.sharedPreferences.getString("TwitterScreenName", null)?.let { ScreenName(it) }

    override val mainAccountScreenNameWIN: ScreenNameWIN?
        get() {
            val preferences = PrefUtil.sharedPreferences
            val screenName = preferences.getString("TwitterScreenName", null)
            val instanceName = getInstanceNameString(preferences)
            // Since the instance name has a Twitter default, this returns null in practice only
            // when no screen name is stored.
            if (screenName != null && instanceName != null) {
                return ScreenNameWIN(
                        ScreenName(screenName),
                        InstanceName(instanceName)
                )
            }
            return null
        }

    override val isValidTwitterConsumerKey: Boolean
        get() {
            // Non-Twitter accounts are always reported as valid, and the Twitter branch also
            // yields true.
            if (mainAccountServiceType != ServiceType.Twitter) {
                return true
            }
            getTwitterCookie()
            return true
        }

    override fun isValidConsumerKey(): Boolean = isValidTwitterConsumerKey

    override fun getMyScreenName(accountId: AccountId): String? = getMyScreenNameOfTwitter(accountId)?.rawValue

    /**
     * Built from the main account's credentials as saved by saveCurrentAccountToSharedPreferences.
     */
    override val twitterInstance: Twitter
        get() {
            val preferences = PrefUtil.sharedPreferences
            val account = TPAccount(
                ServiceType.Twitter,
                getMainAccountId(preferences),
                mainAccountScreenNameWIN ?: ScreenNameWIN(ScreenName(""), InstanceName.Twitter),
                preferences.getString("TwitterToken", null) ?: "",
                preferences.getString("TwitterTokenSecret", null) ?: "",
                preferences.getString("TwitterConsumerKey", null) ?: "",
                null,
                null,
                null,
                null,
                getTwitterCookie(),
                null,
                null,
            )
            return twitterInstanceProvider.getTwitterInstance(account)
        }

    /**
     * The account is looked up on the Twitter instance; an unknown ID falls back to the main
     * account, as getMyScreenNameOfTwitter does.
     */
    override fun getTwitterInstanceByAccountId(accountId: AccountId): Twitter {
        val account = AccountRepositoryImpl(context).getAccountByAccountId(accountId.withTwitterInstance)
            ?: return twitterInstance
        return twitterInstanceProvider.getTwitterInstance(account)
    }

    /**
     * <cache dir>/<account id>/<fileName>; the account directory is made when missing.
     */
    override fun getAccountCacheFile(accountId: AccountId, fileName: String): File {
        val dir = File(StorageUtil.getAppCacheDir(context), accountId.rawValue)
        dir.mkdirs()
        return File(dir, fileName)
    }

    /**
     * Write errors are only logged.
     */
    override fun dumpAccountCacheFile(accountId: AccountId, fileName: String, json: String) {
        try {
            getAccountCacheFile(accountId, fileName).writeText(json)
        } catch (e: IOException) {
            MyLog.e(e)
        }
    }

    override fun loadAccountCacheFile(accountId: AccountId, fileName: String): String? {
        val file = getAccountCacheFile(accountId, fileName)
        if (!file.exists()) {
            return null
        }
        return try {
            file.readText()
        } catch (e: IOException) {
            MyLog.e(e)
            null
        }
    }

    private fun getInstanceNameString(preferences: SharedPreferences): String? {
        // Returns the Twitter instance name when the key was never written.
        return preferences.getString("InstanceName", InstanceName.Twitter.rawValue)
    }

    private fun getMainAccountId(preferences: SharedPreferences): AccountId {
        // Prefers the string ID. Without it, the older Long value is converted, so 12345 becomes
        // "12345", and if neither key exists the ID becomes "-1".
        var string = preferences.getString("TwitterUserIdAsString", null)
        if (string == null) {
            string = preferences.getLong("TwitterUserId", -1).toString()
        }
        return AccountId(string)
    }

    /**
     * Returns null when no cookie was saved, which is always the case after a non-Twitter account
     * was saved.
     */
    private fun getTwitterCookie(): String? {
        return PrefUtil.sharedPreferences.getString("TwitterCookie", null)
    }
}
