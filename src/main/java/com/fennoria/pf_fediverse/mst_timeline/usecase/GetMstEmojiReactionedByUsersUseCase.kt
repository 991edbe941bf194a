/*
 * Loads the accounts that reacted to one status with emoji, using the given account's Mastodon
 * client on the IO dispatcher. Unlike the boost and favourite lookups, no Range is passed, so no
 * limit is set here.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mastodon4j.api.entity.EmojiReactionedAccount

class GetMstEmojiReactionedByUsersUseCase {
    val logger = MyLogger("")

    suspend fun getEmojiReactionedByUsers(win: AccountIdWIN, statusId: String): List<EmojiReactionedAccount> {
        return withContext(Dispatchers.IO) {
            val mastodon4j = Mastodon4jUtil.getMastodonClient(win, logger)
            val result = mastodon4j.statuses.getEmojiReactionedByUsers(statusId)
                .executeAndGetValue()
            // An empty part maps to emptyList().
            if (result.part.isEmpty()) {
                // none
                emptyList()
            } else {
                result.part
            }
        }
    }
}
