package com.fennoria.shared_core.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import org.json.JSONArray
import org.json.JSONException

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

    companion object {
        private const val KEY = "InitialVisibilityList"

        val instance: InitialVisibilityRepository by lazy { InitialVisibilityRepository() }
    }
}
