/*
 * Reads and writes notification settings and per-account lists of auto-updater fetch results in a
 * private SharedPreferences file named "notification", which is opened lazily on first access. The
 * LED color, ringtone, LED flag and vibration flag are only read here. Fetch results are turned
 * into JSON text through TabAutoUpdaterUtil and stored under a key that ends with the account, so
 * each account keeps its own list.
 */
package com.fennoria.shared_core.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.TPColor
import com.fennoria.shared_core.util.TabAutoUpdaterUtil
import jp.quasatro.util.MyLogger

/**
 * Notification related preferences
 */
class NotificationRepository(
    private val logger: MyLogger,
    private val contextForNotification: Context
) {
    private val preferenceForNotification: SharedPreferences by lazy {
        contextForNotification.getSharedPreferences("notification", Context.MODE_PRIVATE)
    }

    fun getNotificationLEDColor(): TPColor {
        return TPColor(preferenceForNotification.getInt("NotificationLEDColor", TPColor.COLOR_TRANSPARENT.value))
    }

    fun getNotificationRingtoneUrl(): Uri? {
        // A stored empty string counts as missing: the labeled return leaves the whole function
        // with null, so Uri.parse only ever sees non-empty text.
        val uriString = preferenceForNotification.getString("NotificationRingtone", null)?.let {
            if (it.isEmpty()) { return@getNotificationRingtoneUrl null } else { return@let it }
        }
        return uriString?.let { Uri.parse(it) }
    }

    fun isUseNotificationLED(): Boolean {
        return preferenceForNotification.getBoolean("NotificationLED", false)
    }

    fun isUseNotificationVibration(): Boolean {
        return preferenceForNotification.getBoolean("NotificationVibration", false)
    }

    fun loadFetchResultsOnNotification(accountIdWIN: AccountIdWIN): List<AutoUpdaterFetchResult> {
        val savedText = preferenceForNotification.getString("UnreadNewTweetNotificationListJson_$accountIdWIN", "")
        // A missing key falls back to "", so both a missing key and an empty stored value give an
        // empty list without parsing.
        val fetchResults = if (savedText?.isNotEmpty() == true) {
            val items = TabAutoUpdaterUtil.jsonArrayTextToFetchResults(savedText)
            logger.dd { "loaded ${items.size} entries, accountId[$accountIdWIN]" }
            items
        } else {
            logger.dd { "empty, accountId[$accountIdWIN]" }
            listOf()
        }
        return fetchResults
    }

    fun saveFetchResultsOnNotification(
            accountIdWIN: AccountIdWIN,
            mergedFetchResults: List<AutoUpdaterFetchResult>
    ) {
        // statusIdリストを保存する
        val jsonArray = TabAutoUpdaterUtil.fetchResultsToJsonArray(mergedFetchResults)
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        val edit = preferenceForNotification.edit()
        edit.putString("UnreadNewTweetNotificationListJson_$accountIdWIN", jsonArray.toString())
        edit.commit()
        logger.dd { "saved ${mergedFetchResults.size} entries, accountId[$accountIdWIN]" }
    }

    @SuppressLint("ApplySharedPref")
    fun saveLastNotificationId(prefBase: String, accountId: AccountId, notificationId: Long) {
        val edit = preferenceForNotification.edit()
        // The key is prefBase with the account's string form appended, e.g. prefBase "Last" and an
        // account whose toString is "42" give "Last42".
        edit.putLong(prefBase + accountId.toString(), notificationId)
        edit.commit()
    }
}
