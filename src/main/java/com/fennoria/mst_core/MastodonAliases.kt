/*
 * Maps mastodon4j emoji and reaction types into the app's TPEmoji.
 */
package com.fennoria.mst_core

import com.fennoria.domain.TPEmoji
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.EmojiReaction

val Emoji.toTPEmoji: TPEmoji
    get() {
        return TPEmoji(shortcode, null, staticUrl, url, visibleInPicker, width, height, category, aliases)
    }

val EmojiReaction.toTPEmoji: TPEmoji
    get() {
        // Reactions keep their domain, turn null URLs into empty strings, stay out of the picker
        // and pass null for the category.
        return TPEmoji(name, domain, staticUrl ?: "", url ?: "", false, width, height, null)
    }
