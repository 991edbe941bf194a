/*
 * Rewrites user-facing strings for an edition by plain keyword substitution. Each replaceTo…Style
 * function builds a new list of (keyword, replacement) pairs from string resources on every call
 * and applies them in order to the text. Each pair is applied once as written and once with the
 * first letter capitalized. The resId overloads only load the string and delegate. The …IfZonePane
 * wrappers choose a style from the EditionType and return the text unchanged for editions they do
 * not handle. chooseStringResForEdition makes the same kind of choice between resource ids without
 * touching any text.
 */
package com.fennoria.shared_core.util

import android.content.Context

import androidx.annotation.StringRes

import com.fennoria.domain.EditionType
import com.fennoria.public_resource.R

import java.util.Locale

object SSUtil {
    /**
     * The string of the app's own style for the edition: ぞーぺん's for ぞーぺん, たいぺん's for
     * たいぺん, ついぺん's for the others.
     */
    @StringRes
    fun chooseStringResForEdition(@StringRes ついぺん: Int, @StringRes ぞーぺん: Int, @StringRes たいぺん: Int, edition: EditionType): Int {
        return when (edition) {
            EditionType.ぞーぺん -> ぞーぺん
            EditionType.たいぺん -> たいぺん
            else -> ついぺん
        }
    }

    /**
     * Loads the resource with context.getString and hands the result to the String overload, so
     * both overloads behave the same.
     */
    fun replaceToMastodonIfZonePane(context: Context, @StringRes resId: Int, edition: EditionType): String {
        return replaceToMastodonIfZonePane(context, context.getString(resId), edition)
    }

    fun replaceToMastodonIfZonePane(context: Context, text: String, edition: EditionType): String {
        var result = text
        // Only たいぺん and ぞーぺん are rewritten; every other edition gets the text back unchanged.
        // Despite the function's name, たいぺん goes to TaiStringUtil, and only ぞーぺん gets the Mastodon
        // wording.
        when (edition) {
            EditionType.たいぺん -> {
                result = TaiStringUtil.replaceTaittsuuStyle(context, result)
            }
            EditionType.ぞーぺん -> {
                result = replaceToMastodonStyle(context, result)
            }
            else -> {}
        }
        return result
    }

    // マストドン用
    fun replaceToMastodonStyle(context: Context, @StringRes resId: Int): String {
        return replaceToMastodonStyle(context, context.getString(resId))
    }

    fun replaceToMastodonStyle(context: Context, text: String): String {
        // The order of the pairs matters, because each replace works on the output of the one
        // before. If one keyword contains another, the longer one must be replaced first. Here
        // each plural keyword comes before its singular, and the retweet keywords come before the
        // tweet keywords.
        val pairList = arrayOf(
            Pair(context.getString(R.string.mastodon_replace_keyword_retweets), context.getString(R.string.mastodon_replace_keyword_boosts)),
            Pair(context.getString(R.string.mastodon_replace_keyword_retweet), context.getString(R.string.mastodon_replace_keyword_boost)),
            Pair(context.getString(R.string.mastodon_replace_keyword_tweets), context.getString(R.string.mastodon_replace_keyword_toots)),
            Pair(context.getString(R.string.mastodon_replace_keyword_tweet), context.getString(R.string.mastodon_replace_keyword_toot)),
            Pair(context.getString(R.string.mastodon_replace_keyword_likes), context.getString(R.string.mastodon_replace_keyword_favorites)),
            Pair(context.getString(R.string.mastodon_replace_keyword_like), context.getString(R.string.mastodon_replace_keyword_favorite)),
        )
        var s = text
        for (pair in pairList) {
            s = s.replace(pair.first, pair.second)
            // String.replace is case-sensitive, so a second pass is needed to catch
            // sentence-initial words. For a pair ("like", "favorite"), the first pass turns "like"
            // into "favorite" and this pass turns "Like" into "Favorite". capitalize changes only
            // the first character, so "LIKE" is left as it is.
            s = s.replace(pair.first.capitalize(Locale.ROOT), pair.second.capitalize(Locale.ROOT))
        }
        return s
    }

    // ぞーぺん用
    fun replaceToMMBStyleIfZonePane(context: Context, text: String, edition: EditionType): String {
        // The gate is edition.isぞーぺん() rather than a when over EditionType, and there is no resId
        // overload here.
        return if (edition.isぞーぺん()) {
            replaceToMMBStyle(context, text)
        } else {
            text
        }
    }

    private fun replaceToMMBStyle(context: Context, text: String): String {
        // The keywords, their order and the two-pass loop match replaceToMastodonStyle; only the
        // replacement strings differ. If the keyword order changes, it must change in all three
        // lists.
        val pairList = arrayOf(
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweets),
                context.getString(R.string.mastodon_replace_keyword_boosts_renotes_reposts)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweet),
                context.getString(R.string.mastodon_replace_keyword_boost_renote_repost)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweets),
                context.getString(R.string.mastodon_replace_keyword_toots_notes_posts)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweet),
                context.getString(R.string.mastodon_replace_keyword_toot_note_post)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_likes),
                context.getString(R.string.mastodon_replace_keyword_favorites_likes)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_like),
                context.getString(R.string.mastodon_replace_keyword_favorite_like)
            ),
        )
        var s = text
        for (pair in pairList) {
            s = s.replace(pair.first, pair.second)
            s = s.replace(pair.first.capitalize(Locale.ROOT), pair.second.capitalize(Locale.ROOT))
        }
        return s
    }

    // みすきー用
    fun replaceToMisskeyStyle(context: Context, @StringRes resId: Int): String {
        return replaceToMisskeyStyle(context, context.getString(resId))
    }

    fun replaceToMisskeyStyle(context: Context, text: String): String {
        // The like keywords map to the same favorite strings that the Mastodon style uses; only
        // the retweet and tweet keywords get Misskey-specific replacements.
        val pairList = arrayOf(
            Pair(context.getString(R.string.mastodon_replace_keyword_retweets), context.getString(R.string.mastodon_replace_keyword_renotes)),
            Pair(context.getString(R.string.mastodon_replace_keyword_retweet), context.getString(R.string.mastodon_replace_keyword_renote)),
            Pair(context.getString(R.string.mastodon_replace_keyword_tweets), context.getString(R.string.mastodon_replace_keyword_notes)),
            Pair(context.getString(R.string.mastodon_replace_keyword_tweet), context.getString(R.string.mastodon_replace_keyword_note)),
            Pair(context.getString(R.string.mastodon_replace_keyword_likes), context.getString(R.string.mastodon_replace_keyword_favorites)),
            Pair(context.getString(R.string.mastodon_replace_keyword_like), context.getString(R.string.mastodon_replace_keyword_favorite)),
        )
        var s = text
        for (pair in pairList) {
            s = s.replace(pair.first, pair.second)
            s = s.replace(pair.first.capitalize(Locale.ROOT), pair.second.capitalize(Locale.ROOT))
        }
        return s
    }

    fun replaceToMisskeyStyleIfZonePane(context: Context, @StringRes resId: Int, edition: EditionType): String {
        return replaceToMisskeyStyleIfZonePane(context, context.getString(resId), edition)
    }

    fun replaceToMisskeyStyleIfZonePane(context: Context, text: String, edition: EditionType): String {
        // Same gate as replaceToMMBStyleIfZonePane, so for ぞーぺん the caller chooses between Misskey
        // and multi-service wording by choosing which wrapper to call.
        return if (edition.isぞーぺん()) {
            replaceToMisskeyStyle(context, text)
        } else {
            text
        }
    }

    fun replaceToBlueskyStyle(context: Context, @StringRes resId: Int): String {
        // The Bluesky keyword list is kept in BsStringUtil; both overloads only forward to it.
        return BsStringUtil.replaceToBlueskyStyle(context, context.getString(resId))
    }

    fun replaceToBlueskyStyle(context: Context, text: String): String {
        return BsStringUtil.replaceToBlueskyStyle(context, text)
    }
}
