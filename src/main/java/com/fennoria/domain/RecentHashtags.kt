/*
 * The hashtags the user used or searched for lately, newest first, kept in the preferences so the
 * hashtag menus can offer them again.
 */
package com.fennoria.domain

import android.content.SharedPreferences
import com.fennoria.common.util.PrefUtil
import org.json.JSONArray
import java.util.LinkedList

object RecentHashtags {
    private const val PREF_KEY = "RecentHashtags"
    private const val MAX_COUNT = 20

    /**
     * Puts the tag (without "#") first; an older entry of the same tag is dropped, and the oldest
     * go once the list is full.
     */
    fun add(hashtag: String) {
        val pref = PrefUtil.getSharedPreferences()
        val list = load(pref)
        list.remove(hashtag)
        list.addFirst(hashtag)
        while (list.size > MAX_COUNT) {
            list.removeLast()
        }
        pref.edit().putString(PREF_KEY, JSONArray(list).toString()).apply()
    }

    @JvmStatic
    fun load(pref: SharedPreferences): LinkedList<String> {
        val result = LinkedList<String>()
        val json = JSONArray(pref.getString(PREF_KEY, null) ?: return result)
        for (i in 0 until json.length()) {
            result.add(json.getString(i))
        }
        return result
    }
}
