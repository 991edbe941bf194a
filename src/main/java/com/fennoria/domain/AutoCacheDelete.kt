/*
 * Settings of the automatic cache deletion: which cached files it may delete (by file name
 * prefix), how old they must be, and when it last ran.
 */
package com.fennoria.domain

import android.content.SharedPreferences

object AutoCacheDelete {
    /**
     * Files older than this, in seconds, are deleted: three days.
     */
    val AUTO_CACHE_DELETE_TIME = 3L * 24 * 3600

    /**
     * The cached profile and emoji data the app writes per account and instance.
     */
    val AUTO_CACHE_DELETE_FILE_PREFIXES = arrayOf(
        "profile_",
        "mst_profile_",
        "mky_profile_",
        "emojis_",
        "new_emojis_",
        "mky_online_users_count_",
    )

    private const val PREF_KEY_LAST_AUTO_CACHE_DELETE_TIME = "LastAutoCacheDeleteTime"

    fun saveLastAutoCacheDeleteTime(pref: SharedPreferences) {
        pref.edit().putLong(PREF_KEY_LAST_AUTO_CACHE_DELETE_TIME, System.currentTimeMillis()).apply()
    }
}
