/*
 * Stores which event types are hidden in the event log as one comma-separated string of raw
 * integer values in shared preferences. save writes it with apply; load reads it back and falls
 * back to hiding NoNewReply and NoNewMessage when nothing is stored.
 */
package com.fennoria.main.event_log

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.EventLog

data class HiddenEventLogTypes(val set: Set<EventLog.EventType>) {
    fun save() {
        PrefUtil.getSharedPreferences().edit().run {
            putString(PREF_KEY_NAME, set.joinToString(",") { it.rawValue.toString() })
            apply()
        }
    }

    companion object {
        private const val PREF_KEY_NAME = "HiddenEventLogTypes"

        private val defaultValue by lazy {
            arrayOf(
                EventLog.EventType.NoNewReply,
                EventLog.EventType.NoNewMessage,
            ).joinToString(",") { it.rawValue.toString() }
        }

        fun load(): HiddenEventLogTypes {
            val value = PrefUtil.getSharedPreferences()
                .getString(PREF_KEY_NAME, defaultValue) ?: defaultValue
            // Pieces that are not integers are dropped, and duplicates collapse in the hash set. A
            // saved empty set reads back as empty, not as the default.
            return value.split(',').mapNotNull { it.toIntOrNull() }
                .map { EventLog.EventType.fromInt(it) }
                .toHashSet().let { HiddenEventLogTypes(it) }
        }
    }
}
