package com.fennoria.domain_fediverse

import com.fennoria.domain.TPEmoji
import mastodon4j.api.entity.Emoji

/**
 * The Mastodon emoji of a TPEmoji, the reverse of core_fediverse's Emoji.toTPEmoji (the domain is
 * not carried over: Mastodon's emoji has none).
 */
val TPEmoji.toMstEmoji: Emoji
    get() = Emoji(
        shortcode = shortcode,
        staticUrl = staticUrl,
        url = url,
        visibleInPicker = visibleInPicker,
        width = width,
        height = height,
        category = category,
        aliases = aliases,
    )
