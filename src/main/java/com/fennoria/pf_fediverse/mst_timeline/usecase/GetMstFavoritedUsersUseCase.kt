/*
 * Loads the accounts that favourited one status, using the given account's Mastodon client on the
 * IO dispatcher. One request is made with a Range limited to tweetGetCount, so at most one page is
 * returned.
 */
package com.fennoria.pf_fediverse.mst_timeline.usecase

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class GetMstFavoritedUsersUseCase {
    val logger = MyLogger("")

    suspend fun getFavoritedUsers(win: AccountIdWIN, statusId: String): List<Account> {
        return withContext(Dispatchers.IO) {
            val mastodon4j = Mastodon4jUtil.getMastodonClient(win, logger)
            val range = Range(
                limit = TPConfig(logger).tweetGetCount,
            )
            val result = mastodon4j.statuses.getFavouritedBy(
                id = statusId,
                range = range,
            )
                .executeAndGetValue()
            // An empty part is replaced by emptyList(); otherwise the returned part is used
            // directly.
            if (result.part.isEmpty()) {
                // none
                emptyList()
            } else {
                result.part
            }
        }
    }
}
