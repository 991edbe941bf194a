/*
 * Rewrites display strings by swapping a fixed set of keywords for other wording, in three
 * variants that differ only in which target strings each keyword maps to. Each variant accepts
 * either raw text or a string resource id, and the id overloads resolve the text through the
 * Context and then delegate to the text overload. Each variant also has an IfZonePane form that
 * applies the rewrite only when edition.isぞーぺん() returns true and otherwise returns the input
 * unchanged. All replacement pairs are read from resources on every call, so results follow the
 * Context's current locale and nothing is cached or shared between calls.
 */
package com.fennoria.mst_core

import android.content.Context
import androidx.annotation.StringRes
import com.fennoria.domain.EditionType
import java.util.Locale

/**
 * Stateless singleton: every method is a function of its arguments and the Context's resources
 * only.
 */
object SSUtil {
    /**
     * Resolves the resource in the Context's locale before rewriting; an unknown id makes
     * getString throw Resources.NotFoundException rather than return empty text.
     */
    fun replaceMastodonMisskeyStyle(context: Context,  @StringRes id:Int) : String {
        val text = context.getString(id)
        return replaceMastodonMisskeyStyle(context, text)
    }

    /**
     * The string is loaded even when the edition check will leave it alone, so the caller always
     * gets the localized text back.
     */
    fun replaceMastodonMisskeyStyleIfZonePane(context: Context,  @StringRes id:Int, edition: EditionType) : String {
        val text = context.getString(id)
        return replaceMastodonMisskeyStyleIfZonePane(context, text, edition)
    }

    fun replaceNotesRenoteFavorites(context: Context,  @StringRes id:Int) : String {
        val text = context.getString(id)
        return replaceNotesRenoteFavorites(context, text)
    }

    fun replaceNotesRenoteFavoritesIfZonePane(context: Context,  @StringRes id:Int, edition: EditionType) : String {
        val text = context.getString(id)
        return replaceNotesRenoteFavoritesIfZonePane(context, text, edition)
    }

    fun replaceTootsBoostFavorites(context: Context,  @StringRes id:Int) : String {
        val text = context.getString(id)
        return replaceTootsBoostFavorites(context, text)
    }

    fun replaceTootsBoostFavoritesIfZonePane(context: Context,  @StringRes id:Int, edition: EditionType) : String {
        val text = context.getString(id)
        return replaceTootsBoostFavoritesIfZonePane(context, text, edition)
    }

    /**
     * Pairs are applied in array order, with each plural-named keyword ahead of its singular-named
     * one. If a singular keyword is contained in its plural, reversing that order would replace
     * the shorter part first and leave the plural ending attached to the singular target.
     */
    fun replaceMastodonMisskeyStyle(context: Context, text: String): String {
        // Mastodon対応(Twitterの文言を修正)
        val replaceList = arrayOf(
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweets),
                context.getString(R.string.mastodon_replace_keyword_boosts_renotes)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweet),
                context.getString(R.string.mastodon_replace_keyword_boost_renote)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweets),
                context.getString(R.string.mastodon_replace_keyword_toots_notes)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweet),
                context.getString(R.string.mastodon_replace_keyword_toot_note)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_likes),
                context.getString(R.string.mastodon_replace_keyword_favorites)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_like),
                context.getString(R.string.mastodon_replace_keyword_favorite)
            )
        )
        // Replacements are chained, so text produced by one pair can be matched again by a later
        // pair whose source keyword appears inside it.
        var modifiedText = text
        for (item in replaceList) {
            modifiedText = modifiedText.replace(item.first, item.second)
            // This second pass catches all-lowercase occurrences, and Locale.ROOT keeps the
            // lowercasing independent of the device language. For example, if a pair were "Likes"
            // to "Favorites", then "12 Likes, 3 likes" becomes "12 Favorites, 3 likes" after the
            // first pass and "12 Favorites, 3 favorites" after this one. Other casings, such as
            // all capitals, match neither pass.
            modifiedText = modifiedText.replace(
                item.first.lowercase(Locale.ROOT),
                item.second.lowercase(Locale.ROOT)
            )
        }
        return modifiedText
    }

    /**
     * Returns the same text unchanged when isぞーぺん() is false, so callers can send every edition
     * through here.
     */
    fun replaceMastodonMisskeyStyleIfZonePane(context: Context, text: String, edition: EditionType): String {
        return if (edition.isぞーぺん()) replaceMastodonMisskeyStyle(context, text) else text
    }

    /**
     * Uses the same two-pass algorithm as replaceMastodonMisskeyStyle, but maps keywords to the
     * renote and note resources instead of the boosts_renotes and toots_notes ones. Only the
     * favorites pairs are shared with the other tables.
     */
    fun replaceNotesRenoteFavorites(context: Context, text: String): String {
        // Mastodon対応(Twitterの文言を修正)
        val replaceList = arrayOf(
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweets),
                context.getString(R.string.mastodon_replace_keyword_renotes)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweet),
                context.getString(R.string.mastodon_replace_keyword_renote)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweets),
                context.getString(R.string.mastodon_replace_keyword_notes)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweet),
                context.getString(R.string.mastodon_replace_keyword_note)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_likes),
                context.getString(R.string.mastodon_replace_keyword_favorites)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_like),
                context.getString(R.string.mastodon_replace_keyword_favorite)
            )
        )
        var modifiedText = text
        for (item in replaceList) {
            modifiedText = modifiedText.replace(item.first, item.second)
            modifiedText = modifiedText.replace(
                item.first.lowercase(Locale.ROOT),
                item.second.lowercase(Locale.ROOT)
            )
        }
        return modifiedText
    }

    fun replaceNotesRenoteFavoritesIfZonePane(context: Context, text: String, edition: EditionType): String {
        return if (edition.isぞーぺん()) replaceNotesRenoteFavorites(context, text) else text
    }

    /**
     * Uses the same algorithm again, with the boost and toot resources as targets. The loop is
     * duplicated in all three table methods, so they only stay consistent if they are edited
     * together.
     */
    fun replaceTootsBoostFavorites(context: Context, text: String): String {
        // Mastodon対応(Twitterの文言を修正)
        val replaceList = arrayOf(
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweets),
                context.getString(R.string.mastodon_replace_keyword_boosts)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_retweet),
                context.getString(R.string.mastodon_replace_keyword_boost)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweets),
                context.getString(R.string.mastodon_replace_keyword_toots)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_tweet),
                context.getString(R.string.mastodon_replace_keyword_toot)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_likes),
                context.getString(R.string.mastodon_replace_keyword_favorites)
            ),
            Pair(
                context.getString(R.string.mastodon_replace_keyword_like),
                context.getString(R.string.mastodon_replace_keyword_favorite)
            )
        )
        var modifiedText = text
        for (item in replaceList) {
            modifiedText = modifiedText.replace(item.first, item.second)
            modifiedText = modifiedText.replace(
                item.first.lowercase(Locale.ROOT),
                item.second.lowercase(Locale.ROOT)
            )
        }
        return modifiedText
    }

    /**
     * Mirrors the other IfZonePane wrappers: the rewrite runs only when isぞーぺん() is true.
     */
    fun replaceTootsBoostFavoritesIfZonePane(context: Context, text: String, edition: EditionType): String {
        return if (edition.isぞーぺん()) replaceTootsBoostFavorites(context, text) else text
    }

}
