/*
 * Keeps a per-instance, day-bucketed record of newly seen emoji names in a JSON cache file.
 * addAndSave loads the whole history, merges the names into the entry for today's local calendar
 * day (matched through startOfDay) or appends a new entry, then rewrites the whole file through
 * save. load returns an empty history when nothing is stored or reading fails, so addAndSave then
 * starts from scratch. The same Gson instance from AbstractResourceImpl is used to write and to
 * read.
 */
package com.fennoria.core_fediverse.repository

import com.google.gson.Gson
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.repository.NewEmojiHistory
import jp.quasatro.util.MyLogger
import misskey4j.internal.api.AbstractResourceImpl
import java.util.Calendar

class NewEmojiHistoryDataStore(
    val logger: MyLogger,
    val instanceName: InstanceName,
) {
    /**
     * Keyed by instance name under the fixed account id "0", so every account on the same instance
     * shares one file. 3,153,600,000 s is 100 years, so the history does not expire.
     */
    val store = AccountCacheFileDataStore(AccountId("0"),
        cacheFilename = "new_emojis_$instanceName.json",
        expireSec = 3153600000L
    )

    private fun save(newEmojiHistory: NewEmojiHistory) {
        val json = gson.toJson(newEmojiHistory)
        store.saveAsString(json)
    }

    /**
     * Names are appended in their given order. On the merge path, a name already in today's entry
     * is skipped, and so is a repeat within newEmojiNames, because newList grows as the loop runs.
     * On the new-entry path the list is stored as given.
     */
    fun addAndSave(newEmojiNames: List<String>) {
        val h = load()
        val todayMs = System.currentTimeMillis()
        val todayStart = startOfDay(todayMs)
        // The date field holds a raw epoch-millisecond value, and an entry is merged when it
        // falls on the same local day as this value.
        val todayEntry = h.newEmojiHistory.firstOrNull { entry -> startOfDay(entry.date) == todayStart }
        if (todayEntry != null) {
            logger.dd { "今日の日付のデータがあるので追加する[$todayMs]" }
            val todayModifiedEntry = todayEntry.let {
                val newList = it.emojiNames.toMutableList()
                newEmojiNames.forEach { e ->
                    if (!newList.contains(e)) {
                        logger.dd { " add new emoji: $e" }
                        newList.add(e)
                    }
                }
                // The merged entry's date becomes the current time, which still falls on today's
                // start of day, so later calls in the same day keep matching it.
                NewEmojiHistory.Entry(
                    date = todayMs,
                    emojiNames = newList
                )
            }

            // Any entry on today's day is replaced by the merged one. All other entries keep their
            // position and content.
            val entryList = h.newEmojiHistory.map { entry ->
                if (startOfDay(entry.date) == todayStart) {
                    todayModifiedEntry
                } else {
                    entry
                }
            }
            val newHistory = NewEmojiHistory(newEmojiHistory = entryList)
            save(newHistory)
        } else {
            logger.dd { "今日の日付のデータがないので新しいデータを追加する[$todayMs]" }
            val newEntry = NewEmojiHistory.Entry(
                date = todayMs,
                emojiNames = newEmojiNames
            )
            // The new entry is added at the end, so the list stays in the order the days were
            // first recorded.
            val newHistory = NewEmojiHistory(h.newEmojiHistory + newEntry)
            save(newHistory)
        }
    }

    /**
     * Truncates to local midnight in the default time zone of Calendar.getInstance(). For example,
     * 15:30 local time becomes 00:00 of the same day. A change of time zone can move stored
     * timestamps onto a different day.
     */
    private fun startOfDay(ms: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = ms
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun load(): NewEmojiHistory {
        return try {
            // With no stored text, an empty history is returned without logging.
            val text = store.loadAsString() ?: return NewEmojiHistory(listOf())
            val h = gson.fromJson(text, NewEmojiHistory::class.java)
            logger.dd { "loaded: ${h.newEmojiHistory.size}" }
            h
        } catch (e: Exception) {
            logger.ee(e)
            NewEmojiHistory(listOf())
        }
    }

    private val gson: Gson
        get() = AbstractResourceImpl.getGsonInstance()
}
