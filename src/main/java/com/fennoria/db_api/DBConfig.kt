package com.fennoria.db_api

import com.fennoria.common.util.PrefUtil

/**
 * Which store keeps the raw JSON data. The choice lives in the "UseRawDataStoreRealm" preference
 * (true: Realm), is read on first use and written back by save(); SQLite when it was never set.
 */
object DBConfig {
    private const val PREF_KEY_USE_RAW_DATA_STORE_REALM = "UseRawDataStoreRealm"

    private var loadedUseRawDataStoreRealm: Boolean? = null

    var useRawDataStoreRealm: Boolean
        get() = loadedUseRawDataStoreRealm
            ?: PrefUtil.getSharedPreferences().getBoolean(PREF_KEY_USE_RAW_DATA_STORE_REALM, false)
                .also { loadedUseRawDataStoreRealm = it }
        set(value) {
            loadedUseRawDataStoreRealm = value
        }

    var rawDataStoreType: RawDataStoreType
        get() = if (useRawDataStoreRealm) RawDataStoreType.Realm else RawDataStoreType.SQLite
        set(value) {
            useRawDataStoreRealm = value == RawDataStoreType.Realm
        }

    fun save() {
        PrefUtil.getSharedPreferences().edit()
            .putBoolean(PREF_KEY_USE_RAW_DATA_STORE_REALM, useRawDataStoreRealm)
            .apply()
    }
}
