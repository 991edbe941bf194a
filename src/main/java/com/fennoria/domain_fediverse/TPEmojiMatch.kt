package com.fennoria.domain_fediverse

import com.fennoria.domain.TPEmoji

/**
 * The emoji picker's filter: true when the shortcode or one of the aliases contains the text,
 * ignoring case. The aliases are read once into the emoji's cache.
 */
fun TPEmoji.matchShortcodeOrAliases(text: String): Boolean {
    if (shortcode.contains(text, ignoreCase = true)) {
        return true
    }
    val aliases = aliasesWithNaturalAliasCache ?: aliases.also { aliasesWithNaturalAliasCache = it }
    return aliases.any { it.contains(text, ignoreCase = true) }
}
