/*
 * Pairs one reaction with the handlers for tapping its row and its sub-menu button.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import mastodon4j.api.entity.EmojiReaction

data class EmojiReactionItem(
    val emojiReaction: EmojiReaction,
    val clickAction: (emojiReaction: EmojiReaction) -> Unit,
    val subMenuClickAction: (emojiReaction: EmojiReaction) -> Unit
)
