package com.fennoria.core.inline_translation

/**
 * The in-app translation of a post: a "translate" link in the row's text carries
 * translationUrl, and a tap on it asks for the translation instead of opening the link.
 */
object InlineTranslationDelegate {
    const val translationUrl = "action://translate/"

    fun isTranslationUrl(url: String): Boolean {
        // Anchored with ^, so only URLs starting with the prefix match.
        return url.contains("^$translationUrl".toRegex())
    }
}
