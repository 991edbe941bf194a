/*
 * Fetches the accounts that reacted to a status with an emoji, on the IO dispatcher, using a
 * client built for the given account.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReactionedAccount

class GetMstEmojiReactionedByUsersUseCase {
    val logger = MyLogger("")

    suspend fun getEmojiReactionedByUsers(win: AccountIdWIN, statusId: String): List<EmojiReactionedAccount> {
        return withContext(Dispatchers.IO) {
            val client = Mastodon4jUtil.getMastodonClient(win, logger)
            // No Range is passed here, unlike the boost and favourite lookups, so no limit is set.
            val result = client.statuses.getEmojiReactionedByUsers(statusId).execute()
            if (result.part.isEmpty()) emptyList() else result.part
        }
    }
}
