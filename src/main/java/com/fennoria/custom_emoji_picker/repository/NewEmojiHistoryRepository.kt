/*
 * Loads an instance's dated new-emoji history from its data store into memory and keeps each emoji
 * name only in the first entry that lists it.
 */
package com.fennoria.custom_emoji_picker.repository

import com.fennoria.core_fediverse.repository.NewEmojiHistoryDataStore
import com.fennoria.domain.InstanceName
import com.fennoria.shared_core.repository.NewEmojiHistory

import jp.quasatro.util.MyLogger

class NewEmojiHistoryRepository(private val logger: MyLogger) {
    private val mNewEmojiHistory = ArrayList<NewEmojiHistory.Entry>()
    /**
     * Returns the live list, which each load refills.
     */
    val newEmojiHistory: List<NewEmojiHistory.Entry>
        get() = mNewEmojiHistory

    /**
     * Entries keep their order and date even when all their names are duplicates, so an entry can
     * end up empty; for example [x,y] then [y,z] becomes [x,y] then [z].
     */
    fun load(instanceName: InstanceName) {
        val data = NewEmojiHistoryDataStore(logger, instanceName).load()
        mNewEmojiHistory.clear()
        val allowSet = HashSet<String>() // 既出の絵文字名
        for (src in data.newEmojiHistory) {
            val targetEmojiNames = ArrayList<String>() // 対象となるエントリの絵文字名リスト
            for (emojiName in src.emojiNames) {
                if (!allowSet.contains(emojiName)) {
                    allowSet.add(emojiName)
                    targetEmojiNames.add(emojiName)
                }
            }
            val dst = NewEmojiHistory.Entry(src.date, targetEmojiNames)
            mNewEmojiHistory.add(dst)
        }
    }
}
