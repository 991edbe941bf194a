/*
 * Looks up a single Misskey user by id through the tab's account and keeps three results in step:
 * the raw JSON written to that account's profile cache file, the parsed User put into the
 * in-memory cache keyed by user id, and the User that is returned. The whole call runs on
 * Dispatchers.IO, and the request itself goes through LastRequestDelegate's profile rate limiting
 * under the name getAccount.
 */
package com.fennoria.core_fediverse.repository

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User

class MkyUserDataStore(
    private val logger: MyLogger,
) {
    suspend fun fetchAsync(
        targetUserId: String,
        tabAccountIdWIN: AccountIdWIN,
        lastRequestDelegate: LastRequestDelegate,
    ): User {
        return withContext(Dispatchers.IO) {
            val misskeyInstance =
                Misskey4jUtil.getMisskeyInstance(tabAccountIdWIN, logger)
            // show user
            val resource = lastRequestDelegate.withProfileRateLimit(
                null,
                "getAccount"
            ) {
                logger.dd { "lookup target user[$targetUserId]" }
                misskeyInstance.users()
                    .show(UsersShowSingleRequest.builder().userId(targetUserId).build())
            }

            val json = resource.json
            val filename = CoreProfileUtil.makeMisskeyProfileJsonFilename(targetUserId)
            // Stored under the tab account's id rather than the target user's, so each account
            // keeps its own copy of the profile, with the file name derived from targetUserId.
            val store = AccountCacheFileDataStore(
                tabAccountIdWIN.accountId,
                filename
            )
            store.saveAsString(json)
            logger.dd { "saved [$filename]" }

            resource.get().also {
                FediverseDBCache.sMkyUserCacheByUserId.put(targetUserId, it)
            }
        }
    }
}
