package com.fennoria.pf_fediverse.mst_timeline.presenter

import mastodon4j.api.entity.EmojiReactionedAccount

/**
 * Keeps the users who reacted to one toot or note, loaded once when the reaction menu first asks,
 * so that each reaction of the same post filters the same list.
 */
class EmojiReactionedUsersContainer {
    var emojiReactionedUsers: List<EmojiReactionedAccount>? = null
}
