/*
 * Adds search operators chosen in preferences to a query and tells whether a query is a single
 * hashtag.
 */
package com.fennoria.shared_core.util

import com.fennoria.common.util.PrefUtil

object SearchUtil {
    fun makeRealQueryText(text: String): String {
        var finalQuery = text
        val pref = PrefUtil.sharedPreferences
        // With default settings, "cat" becomes "cat exclude:nativeretweets"; with SearchLang "ja"
        // and exclusion off, it becomes "cat lang:ja".
        if (pref.getBoolean("ExcludeRTFromSearch", true)) {
            finalQuery += " exclude:nativeretweets"
        }
        // Langクエリ付加
        val lang = pref.getString("SearchLang", "all")
        if ("all" != lang) {
            finalQuery += " lang:${lang!!}"
        }
        return finalQuery
    }

    fun isHashtagSearchQuery(queryText: String): Boolean {
        return queryText.startsWith("#") // #から始まることが前提
                && (!queryText.contains(",")) // 「,」や「 」を含むときはハッシュタグ単独の検索でない
                && (!queryText.contains(" "))
    }
}
