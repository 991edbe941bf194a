/*
 * Fetches the accounts that boosted a status. It runs on the IO dispatcher, with a client built
 * for the given account and a page limit taken from TPConfig's tweetGetCount.
 */
package com.fennoria.pf_mst_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

class GetMstBoostedUsersUseCase {
    val logger = MyLogger("")

    suspend fun getBoostedUsers(win: AccountIdWIN, statusId: String): List<Account> = withContext(Dispatchers.IO) {
        val client = Mastodon4jUtil.getMastodonClient(win, logger)
        val range = Range(
            limit = TPConfig(logger).tweetGetCount
        )
        val result = client.statuses.getRebloggedBy(statusId, range).execute()
        // Only this one page is returned, and an empty page yields a fresh emptyList.
        if (result.part.isEmpty()) emptyList() else result.part
    }
}
