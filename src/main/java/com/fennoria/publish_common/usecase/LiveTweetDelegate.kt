/*
 * Extracts hashtags from text with the twitter-text Extractor, and keeps one hashtag string in
 * shared preferences under a fixed key.
 */
package com.fennoria.publish_common.usecase

import com.twitter.Extractor
import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyLog

class LiveTweetDelegate {
    fun extractAllHashtags(commentText: String): List<String> {
        return Extractor().extractHashtags(commentText)
    }

    fun extractHashtagText(commentText: String): String {
        // Extracted tags come back without '#', so "go #a #b" yields ["a","b"] and then "#a #b";
        // text with no tags gives "".
        return extractAllHashtags(commentText).joinToString(" ") {
            "#$it"
        }
    }

    /**
     * 実況モード用ハッシュタグの読み込み
     */
    fun loadHashtags(): String? {
        val sp = PrefUtil.getSharedPreferences()
        // Returns null when nothing has been saved yet.
        return sp.getString("HashtagsForLiveTweetMode", null)
    }

    /**
     * 実況モード用ハッシュタグの保存
     *
     * @param hashtagsText 実況ツイート用のハッシュタグ文字列
     */
    fun saveHashtags(hashtagsText: String) {
        MyLog.dd("実況モード用ハッシュタグの保存 [$hashtagsText]")
        val sp = PrefUtil.getSharedPreferences()
        sp.edit {
            putString("HashtagsForLiveTweetMode", hashtagsText)
        }
    }
}
