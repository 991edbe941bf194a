/*
 * Stores, per instance, the names of the custom-emoji categories the picker keeps closed, as one
 * comma-separated string in shared preferences; save writes the caller's string unchanged and load
 * splits it back into a mutable set.
 */
package com.fennoria.custom_emoji_picker.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.InstanceName

import jp.quasatro.util.MyLogger

class ClosedCategoryRepository(private val logger: MyLogger) {
    /**
     * A missing key or an empty string gives an empty set, trailing empty pieces are dropped but
     * inner ones stay, and duplicates collapse, so "a,,b," gives {a, "", b}.
     */
    fun load(instanceName: InstanceName): MutableSet<String> {
        val closedCategory = PrefUtil.getSharedPreferences()
                .getString("ClosedCustomEmojiCategory_$instanceName", null)
        logger.dd { "closedCategory: $closedCategory" }
        val result = HashSet<String>()
        closedCategory?.let {
            for (item in it.split(",".toRegex()).dropLastWhile { t -> t.isEmpty() }) {
                result.add(item)
            }
        }
        logger.dd { "loaded: $instanceName : $result" }
        return result
    }

    /**
     * The string is stored as given, so the caller must join names with commas for load to read
     * them back.
     */
    fun save(instanceName: InstanceName, closedCategories: String) {
        logger.dd { "save: $instanceName : $closedCategories" }
        val pref = PrefUtil.getSharedPreferences()
        val editor = pref.edit()
        editor.putString("ClosedCustomEmojiCategory_$instanceName", closedCategories)
        editor.apply()
    }
}
