/*
 * Stores the account list as one JSON array string under the AccountList preference and reads it
 * back, keeping a parsed copy in memory. Reads go through getAccounts, which returns the cached
 * list or parses the stored string. save rewrites the whole list and clears the cache, so the next
 * shared read parses again. When the stored list is empty, an account is built from the older
 * single-account keys, and the lookup helpers fall back to those keys too.
 */
package com.fennoria

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager

import com.fennoria.shared_core.TPConfig
import com.fennoria.core.util.PrefUtil
import com.fennoria.util.AccountUtil

import jp.quasatro.util.LogUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AccountConfig {

    /**
     * Null until a shared read loads the list, and null again after save. Every shared caller gets
     * this same mutable instance, so changes to it are seen by all holders until the cache is
     * cleared.
     */
    private var sAccountsCache: MutableList<TPAccount>? = null
    private const val PREF_KEY_ACCOUNT_LIST = "AccountList"

    @SuppressLint("ApplySharedPref")
    fun save(accounts: List<TPAccount>, context: Context) {
        LogUtil.debug("AccountConfig.save")
        val sp = PrefUtil.getSharedPreferences(context) ?: return
        val editor = sp.edit() ?: return
        val array = JSONArray()
        for (account in accounts) {
            val json = JSONObject()
            try {
                json.put("token", account.token)
                json.put("tokenSecret", account.tokenSecret)
                json.put("userId", account.userId)
                json.put("screenName", account.screenName)
                json.put("consumerKey", account.consumerKey)
            } catch (e: JSONException) {
                LogUtil.error(e)
            }

            if (account.userId != 0L) {
                array.put(json)
            }
        }
        editor.putString(PREF_KEY_ACCOUNT_LIST, array.toString())
        // commit writes synchronously, so the cache can be cleared right after and the next read
        // sees the new string.
        editor.commit()
        sAccountsCache = null // cache の削除

        TPConfig.setDataChangedBackupManager(context)
        LogUtil.debug("AccountConfig.save: saved " + array.length() + " accounts")
    }

    @JvmStatic
    fun getAccountsShared(context: Context): MutableList<TPAccount> {
        return getAccounts(context, false)
    }

    @JvmStatic
    fun getAccountsWithNewInstance(context: Context): MutableList<TPAccount> {
        return getAccounts(context, true)
    }

    @JvmStatic
    fun getAccountsAutoMakeIfNoAccount(context: Context): MutableList<TPAccount> {
        // This is the cached list itself, and the migrated account is added to it before save
        // clears the cache.
        val accounts = getAccountsShared(context)
        if (accounts.isEmpty()) {
            // アカウント情報が無い場合、旧バージョンの情報からの移行を行う
            // 旧バージョンの情報を収集
            val sp = PrefUtil.getSharedPreferences(context)
            if (sp != null) {
                val firstAccount = TPAccount()
                firstAccount.token = sp.getString("TwitterToken", "")
                firstAccount.tokenSecret = sp.getString("TwitterTokenSecret", "")
                firstAccount.userId = sp.getLong("TwitterUserId", 0L)
                firstAccount.screenName = sp.getString("TwitterScreenName", "")
                if (firstAccount.userId != 0L) {
                    accounts.add(firstAccount)
                }
            }
            // Runs even when no older account was found, so an empty array gets stored under
            // AccountList.
            save(accounts, context)
        }
        return accounts
    }

    /**
     * With newInstance true, the string is always parsed into a fresh list and the cache is left
     * untouched. Otherwise a cached list is returned as it is.
     */
    private fun getAccounts(context: Context, newInstance: Boolean): MutableList<TPAccount> {
        val cache = sAccountsCache
        if (!newInstance && cache != null) {
            return cache
        }

        val ret: MutableList<TPAccount> = ArrayList()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val jsonString = sp.getString(PREF_KEY_ACCOUNT_LIST, null)
        if (jsonString != null) {
            try {
                // A string that is not a JSON array yields an empty list. An entry missing token,
                // tokenSecret or userId is logged and skipped, and the other entries still load.
                val array = JSONArray(jsonString)
                for (i in 0 until array.length()) {
                    try {
                        val json = array.getJSONObject(i)
                        val account = TPAccount()
                        account.token = json.getString("token")
                        account.tokenSecret = json.getString("tokenSecret")
                        account.userId = json.getLong("userId")
                        account.screenName = json.optString("screenName", "")
                        // 未定義の場合は旧 ConsumerKey を設定
                        account.consumerKey = json.optString("consumerKey", "YOUR_CONSUMER_KEY")

                        if (account.userId != 0L) {
                            ret.add(account)
                        }
                    } catch (e: JSONException) {
                        LogUtil.error(e)
                    }
                }
            } catch (e: JSONException) {
                LogUtil.error(e)
            }

        }

        // ロード時のみ設定
        if (!newInstance) {
            sAccountsCache = ret
        }

        LogUtil.debug("AccountConfig.getAccounts: no cache[" + ret.size + "]")

        return ret
    }

    @JvmStatic
    fun getMyScreenName(context: Context?, userId: Long): String? {
        if (context == null) {
            return null
        }

        // When AccountUtil finds no account for userId, the name comes from the older
        // TwitterScreenName key, or is null if that key is absent too.
        val account = AccountUtil.getAccountByUserId(context, userId)
        return if (account != null) {
            account.screenName
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).getString("TwitterScreenName", null)
        }
    }

    @JvmStatic
    fun getMyUserId(context: Context?, userId: Long): Long {
        if (context == null) {
            return -1
        }

        val account = AccountUtil.getAccountByUserId(context, userId)
        return if (account != null) {
            account.userId
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).getLong("TwitterUserId", -1L)
        }
    }
}
