package com.fennoria.core

import android.text.format.DateUtils
import com.fennoria.common.util.PrefUtil

/**
 * The notification settings as the settings screen stores them (read anew for each instance):
 * whether the periodic updater runs, its interval, and which notifications are shown.
 */
class NotificationConfig {

    private val pref = PrefUtil.getSharedPreferences()

    /**
     * The periodic check (notifications and the tabs' auto update).
     */
    val usePeriodicUpdater: Boolean = pref.getBoolean("UseIntervalNotification", false)

    /**
     * Stored as minutes in a string; one that is no number gives 0.
     */
    val notificationIntervalMillis: Long =
        (pref.getString("NotificationIntervalMinutes", "10")?.toLongOrNull() ?: 0L) * DateUtils.MINUTE_IN_MILLIS

    val showReplyNotification: Boolean = pref.getBoolean("ShowReplyNotification", true)

    val showDmNotification: Boolean = pref.getBoolean("ShowDMNotification", true)

    val showNewTweetNotification: Boolean = pref.getBoolean("ShowNewTweetNotification", false)
}
