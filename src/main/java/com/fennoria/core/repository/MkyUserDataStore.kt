/*
 * Fetches a Misskey user profile by user id and caches it. On the IO dispatcher, fetchAsync sends
 * users/show through the delegate's profile rate limit under the label "getAccount". It writes the
 * raw response JSON to a per-account cache file, then stores the parsed User in
 * DBCache.sMkyUserCacheByUserId keyed by the target id. Nothing is caught here, so request
 * failures reach the caller.
 */
package com.fennoria.core.repository

import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.LastMisskeyRequestDelegate
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User

class MkyUserDataStore(internal val logger: MyLogger) {

    suspend fun fetchAsync(
        targetUserId: String,
        win: AccountIdWIN,
        delegate: LastMisskeyRequestDelegate
    ): User {
        return withContext(Dispatchers.IO) {
            val misskeyInstance = Misskey4jUtil.getMisskeyInstance(win, logger)

            val response = delegate.withProfileRateLimit(null, "getAccount") {
                logger.dd("lookup target user[$targetUserId]")
                misskeyInstance.users().show(
                    UsersShowSingleRequest
                        .builder()
                        .userId(targetUserId)
                        .build()
                )
            }

            val user = response.get()
            val jsonStr = response.json

            // save to file
            val filename = CoreProfileUtil.makeMisskeyProfileJsonFilename(targetUserId)
            AccountCacheFileDataStore(win.accountId, filename).saveAsString(jsonStr)
            logger.dd("saved [$filename]")

            DBCache.sMkyUserCacheByUserId.put(targetUserId, user)

            user
        }
    }
}
