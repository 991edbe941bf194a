/*
 * Keeps the app's list of accounts as one JSON array string in shared preferences and serves
 * lookups, adds, deletes, reorders and edits on it. Reads go through a process-wide cache held in
 * the companion object, which is filled lazily from preferences. Every change takes a copy from
 * getAccounts, edits it, and hands it to save. save writes the array synchronously, clears the
 * cache so the next read reloads from preferences, and tells the backup service that data changed.
 * Entries whose raw account id is "0" or "-1" are dropped both when loading and when saving.
 */
package com.fennoria.auth_impl

import android.annotation.SuppressLint
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.fromJson
import com.fennoria.domain.toJson
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException

class AccountRepositoryImpl(private val context: Context) : AccountRepository {
    companion object {
        private const val PREF_KEY_ACCOUNT_LIST = "AccountList"
        /**
         * Shared by every instance because it lives in the companion object; null means the next
         * accountsShared read must reload from preferences.
         */
        private var sAccountsCache: ArrayList<TPAccount>? = null
    }

    /**
     * Returns the cached list itself, not a copy, so callers here only read it; code that changes
     * the list goes through getAccounts instead.
     */
    private val accountsShared: List<TPAccount>
        get() {
            val cache = sAccountsCache
            if (cache != null) {
                return cache
            }

            // Only reached after a save has cleared the cache or on first use; the loaded list
            // becomes the new cache.
            val loadedAccounts = loadAccounts()
            MyLog.dd("no cache[${loadedAccounts.size}]")
            sAccountsCache = loadedAccounts
            return loadedAccounts
        }

    private fun loadAccounts(): ArrayList<TPAccount> {
        val list = ArrayList<TPAccount>()

        loadFromSharedPreferences(list)

        return list
    }

    private fun loadFromSharedPreferences(list: ArrayList<TPAccount>) {
        val sharedPreferences: SharedPreferences = PrefUtil.getSharedPreferences()
        // A missing key gives null and leaves the list empty, so a fresh install reports zero
        // accounts.
        val strAccounts = sharedPreferences.getString(PREF_KEY_ACCOUNT_LIST, null)
        if (strAccounts != null) {
            // A JSONException stops parsing at the bad entry, but accounts already added to the
            // list are kept.
            try {
                val jsonAccounts = JSONArray(strAccounts)
                MyLog.dd("loaded ${jsonAccounts.length()} accounts")
                for (i in 0 until jsonAccounts.length()) {
                    val jsonAccount = jsonAccounts.getJSONObject(i)
                    val tpAccount = TPAccount.fromJson(jsonAccount)

                    // The raw id is matched as a string, so the ids 0 and -1 are rejected here and
                    // never reach the cache.
                    when (tpAccount.accountId.rawValue) {
                        "0", "-1" -> MyLog.ww("userId == 0 or -1L の保存値は誤りなので追加しない")
                        else -> {
                            list.add(tpAccount)
                            MyLog.dd(" loaded [${tpAccount.accountId}], [${tpAccount.screenName}], [${tpAccount.instanceName}], [${tpAccount.serviceType}]")
                        }
                    }
                }
            } catch (e: JSONException) {
                MyLog.e(e)
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun save(accounts: List<TPAccount>) {
        MyLog.dd("start")
        val json = JSONArray()

        for (account in accounts) {
            val jsonObject = account.toJson()

            // Filters the same ids that loadFromSharedPreferences rejects, so such entries are
            // never written back.
            if (account.accountId.rawValue != "-1" && account.accountId.rawValue != "0") {
                json.put(jsonObject)
            }
        }

        val sharedPreferences = PrefUtil.getSharedPreferences()
        val s = json.toString()
        val editor = sharedPreferences.edit()
        editor.putString(PREF_KEY_ACCOUNT_LIST, s)
        // commit blocks until written, so a read that follows the cache reset below sees the new
        // data.
        editor.commit() // 同期で保存する
        // Invalidated rather than replaced, so the next accountsShared call rebuilds the cache
        // from exactly what was stored.
        sAccountsCache = null

        //---------------------------------------------------------------------
        // Backupへ通知
        //---------------------------------------------------------------------
        BackupManager(context).dataChanged()
        //---------------------------------------------------------------------

        val length = json.length()
        // The logged ids come from the input list and can include filtered entries, while length
        // counts only what was written.
        val ids = accounts.map { it.accountId }
        MyLog.dd("saved $length accounts (${ids.joinToString()})")
    }

    /**
     * Stores the account as the current one first, then adds it to the list or replaces the
     * matching entry.
     */
    override fun addNewAccount(account: TPAccount) {
        // 設定データの保存
        AccountProviderImpl(context).saveCurrentAccountToSharedPreferences(account)

        // 既存アカウントのリストに追加
        val list = accounts
        // Matching uses isSameAccount, not accountIdWIN equality. On a match, the stored color and
        // alias are carried into the new object.
        val isExist = list.indexOfFirst { account.isSameAccount(it) }
        if (isExist != -1) {
            // 既存アカウントなので設定値を引っ継ぐ
            list[isExist] = account.update(list[isExist].accountColor, list[isExist].accountAlias)
        } else {
            list.add(account)
        }

        save(list)
    }

    /**
     * Removes only the first entry whose accountIdWIN matches and saves at once; returns false
     * without writing if nothing matches.
     */
    override fun deleteAccount(accountIdWIN: AccountIdWIN): Boolean {
        // Localデータを削除
        val list = accounts
        val size = list.size
        for (i in 0 until size) {
            if (list[i].accountIdWIN == accountIdWIN) {
                MyLog.ii("found, delete[$accountIdWIN]")
                list.removeAt(i)
                save(list)
                return true
            }
        }
        MyLog.ww("not found[$accountIdWIN]")
        return false
    }

    override fun getAccountByAccountId(accountIdWIN: AccountIdWIN): TPAccount? {
        // Default account ids return null without scanning or logging.
        if (accountIdWIN.accountId.isDefaultAccountId) {
            return null
        }

        val accounts = accountsShared

        val account = accounts.firstOrNull { it.accountIdWIN == accountIdWIN }
        if (account == null) {
            MyLog.ww(MyLog.callerMethodName + ": not found[$accountIdWIN] (from ${accounts.size}accounts: ${accounts.joinToString { "${it.accountId}[@${it.screenNameWIN}]" }})")
        } else {
            MyLog.dd(MyLog.callerMethodName + ": found[@${account.screenNameWIN}]")
        }
        return account
    }

    override fun getAccountByScreenNameWIN(
        screenNameWIN: ScreenNameWIN,
        serviceType: ServiceType?
    ): TPAccount? {
        val accounts = accountsShared

        val account = accounts.firstOrNull {
            it.screenNameWIN == screenNameWIN && it.serviceType == serviceType
        }
        if (account == null) {
            MyLog.ww("not found[@$screenNameWIN] (from ${accounts.size}accounts: ${accounts.joinToString { "${it.accountId}[@${it.screenNameWIN}]" }})")
        } else {
            MyLog.dd("found[@${account.screenNameWIN}]")
        }
        return account
    }

    override fun getAccountCount(vararg serviceTypes: ServiceType): Int {
        val accounts = accountsShared
        // The shortcut to the full size applies when no types are given or the array equals
        // getAll() element by element in the same order. Any other set is counted entry by entry.
        if (serviceTypes.isEmpty() || serviceTypes.contentEquals(ServiceType.All.toTypedArray())) {
            return accounts.size
        }

        return accounts.count { it.serviceType in serviceTypes }
    }

    /**
     * @return 指定したアカウント情報のJSON（デバッグ用情報）
     */
    override fun getAccountJsonForDebug(accountIdWIN: AccountIdWIN): String {
        // Reads preferences directly instead of the cache, so the result is the stored JSON,
        // including entries that loading would reject.
        val sharedPreferences: SharedPreferences = PrefUtil.getSharedPreferences()
        val strAccounts = sharedPreferences.getString(PREF_KEY_ACCOUNT_LIST, null)
        if (strAccounts != null) {
            try {
                val jsonAccounts = JSONArray(strAccounts)
                for (i in 0 until jsonAccounts.length()) {
                    val jsonAccount = jsonAccounts.getJSONObject(i)
                    val tpAccount = TPAccount.fromJson(jsonAccount)
                    if (tpAccount.accountIdWIN == accountIdWIN) {
                        // Returns the array element as its JSON text, not the re-serialized
                        // TPAccount.
                        return jsonAccounts.getString(i)
                    }
                }
            } catch (e: JSONException) {
                MyLog.e(e)
            }
        }
        return ""
    }

    /**
     * Copies the cache when present. Otherwise it loads a fresh list without filling the cache, so
     * edits to the result never touch shared state until save.
     */
    override val accounts: MutableList<TPAccount>
        get() {
            // コピーを返す（呼び出し側での変更が内部にも反映されないように注意）
            return sAccountsCache?.let { ArrayList(it) } ?: loadAccounts()
        }

    /**
     * Both positions must be valid indexes and differ, or an IllegalArgumentException is thrown
     * before anything is saved.
     */
    override fun moveAccount(position: Int, newPosition: Int) {
        val list = accounts
        if (position < 0 || position >= list.size || newPosition < 0 || newPosition >= list.size || position == newPosition) {
            throw IllegalArgumentException("invalid position [$position], new[$newPosition], size[" + list.size + "]")
        }

        // 移動
        val account = list[position]
        // Removal comes first, so newPosition is read against the shortened list: with [A,B,C],
        // moving 0 to 2 gives [B,C] then [B,C,A].
        list.removeAt(position)
        list.add(newPosition, account)

        save(list)
    }

    override fun saveAccountAlias(accountIdWIN: AccountIdWIN, alias: String?): Boolean {
        val list = accounts

        val index = list.indexOfFirst { it.accountIdWIN == accountIdWIN }
        if (index < 0) {
            return false
        }

        // Only the alias changes; the existing color is passed through.
        list[index] = list[index].update(list[index].accountColor, alias)
        save(list)
        return true
    }

    override fun saveAccountColor(accountIdWIN: AccountIdWIN, newColor: Int?): Boolean {
        val list = accounts

        val index = list.indexOfFirst { it.accountIdWIN == accountIdWIN }
        if (index < 0) {
            return false
        }

        list[index] = list[index].update(newColor, list[index].accountAlias)
        save(list)
        return true
    }

    /**
     * Replaces the whole entry matched by accountIdWIN. Color and alias come from newAccount, not
     * from the stored entry.
     */
    override fun updateAccount(newAccount: TPAccount): Boolean {
        val list = accounts
        val position = list.indexOfFirst { it.accountIdWIN == newAccount.accountIdWIN }
        if (position == -1) {
            return false
        }

        list[position] = newAccount
        save(list)
        return true
    }

    override fun updateAccountToken(accountIdWIN: AccountIdWIN, token: String, tokenSecret: String): Boolean {
        val list = accounts
        val position = list.indexOfFirst { it.accountIdWIN == accountIdWIN }
        if (position == -1) {
            return false
        }

        list[position] = list[position].copy(token = token, tokenSecret = tokenSecret)
        save(list)
        return true
    }

    override fun updateAccountOAuth2Info(
        accountId: AccountId,
        accessToken: String,
        refreshToken: String,
        scopes: String,
        expiredAtMillis: Long?,
    ): Boolean {
        val list = accounts
        // Matched by accountId alone, unlike the other updates, which use accountIdWIN.
        val position = list.indexOfFirst { it.accountId == accountId }
        if (position == -1) {
            return false
        }
        val account = list[position]
        // Only Twitter accounts get the new token fields; other account types are left unchanged
        // and not saved.
        if (account.serviceType == ServiceType.Twitter) {
            val newAccount = account.copy(
                oauth2AccessToken = accessToken,
                oauth2RefreshToken = refreshToken,
                oauth2Scopes = scopes,
                oauth2ExpiredAt = expiredAtMillis
            )
            list[position] = newAccount
            save(list)
        }
        // True means an account with this id was found, whether or not it was a Twitter account
        // that got saved.
        return true
    }
}
