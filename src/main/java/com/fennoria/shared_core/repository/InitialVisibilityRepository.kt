package com.fennoria.shared_core.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The visibility a new toot or note starts with, per Fediverse account, as stored in the
 * preferences: a JSON array of {"accountId", "instanceName", "initialVisibility",
 * "initialVisibilityLocalOnly"}. Accounts without an entry use the app-wide setting.
 */
class InitialVisibilityRepository private constructor() {

    data class InitialVisibility(
        val accountIdWIN: AccountIdWIN,
        val initialVisibility: String,
        val initialVisibilityLocalOnly: Boolean,
    )

    /**
     * The stored entries, or null when none are stored (or they can't be read).
     */
    fun load(): List<InitialVisibility>? {
        val json = PrefUtil.sharedPreferences.getString(KEY, null) ?: return null
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                InitialVisibility(
                    AccountIdWIN(AccountId(o.getString("accountId")), InstanceName(o.getString("instanceName"))),
                    o.getString("initialVisibility"),
                    o.optBoolean("initialVisibilityLocalOnly", false),
                )
            }
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Stores the account's initial visibility, keeping its local-only flag; the other accounts'
     * entries stay as they are.
     */
    fun save(accountIdWIN: AccountIdWIN, initialVisibility: String) {
        val list = (load() ?: emptyList()).toMutableList()
        val index = list.indexOfFirst { it.accountIdWIN == accountIdWIN }
        val localOnly = if (index >= 0) list[index].initialVisibilityLocalOnly else false
        val entry = InitialVisibility(accountIdWIN, initialVisibility, localOnly)
        if (index >= 0) list[index] = entry else list.add(entry)
        val array = JSONArray()
        list.forEach {
            array.put(
                JSONObject()
                    .put("accountId", it.accountIdWIN.accountId.rawValue)
                    .put("instanceName", it.accountIdWIN.instanceName.rawValue)
                    .put("initialVisibility", it.initialVisibility)
                    .put("initialVisibilityLocalOnly", it.initialVisibilityLocalOnly)
            )
        }
        PrefUtil.sharedPreferences.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        private const val KEY = "InitialVisibilityList"

        val instance: InitialVisibilityRepository by lazy { InitialVisibilityRepository() }
    }
}
