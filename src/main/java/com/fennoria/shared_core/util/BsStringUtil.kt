package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.public_resource.R
import java.util.Locale

object BsStringUtil {
    /**
     * Twitter words in Bluesky's terms: retweets become reposts and tweets posts (likes stay).
     * Plural keywords come first, so a plural is replaced whole before its singular could match
     * inside it; each word is also replaced in its capitalized form.
     */
    fun replaceToBlueskyStyle(context: Context, text: String): String {
        val pairList = arrayOf(
            Pair(context.getString(R.string.mastodon_replace_keyword_retweets), context.getString(R.string.mastodon_replace_keyword_reposts)),
            Pair(context.getString(R.string.mastodon_replace_keyword_retweet), context.getString(R.string.mastodon_replace_keyword_repost)),
            Pair(context.getString(R.string.mastodon_replace_keyword_tweets), context.getString(R.string.mastodon_replace_keyword_posts)),
            Pair(context.getString(R.string.mastodon_replace_keyword_tweet), context.getString(R.string.mastodon_replace_keyword_post)),
        )
        var s = text
        for (pair in pairList) {
            s = s.replace(pair.first, pair.second)
            s = s.replace(pair.first.capitalize(Locale.ROOT), pair.second.capitalize(Locale.ROOT))
        }
        return s
    }
}
