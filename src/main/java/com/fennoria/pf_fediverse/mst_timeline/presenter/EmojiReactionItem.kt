/*
 * Pairs a reaction with the row-tap and submenu callbacks the adapter invokes with it.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import mastodon4j.api.entity.EmojiReaction

data class EmojiReactionItem(
    val emojiReaction: EmojiReaction,
    val clickAction: (emojiReaction: EmojiReaction) -> Unit,
    val subMenuClickAction: (emojiReaction: EmojiReaction) -> Unit,
)
