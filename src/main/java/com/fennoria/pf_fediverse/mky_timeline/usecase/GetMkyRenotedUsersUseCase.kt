/*
 * Fetches up to 30 renotes of a note on the IO dispatcher and returns their authors as misskey4j
 * Users, in response order. Renotes that carry no user are dropped without logging.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.notes.NotesRenotesRequest
import misskey4j.entity.User

class GetMkyRenotedUsersUseCase {
    val logger = MyLogger("")

    suspend fun getRenotedUsers(
        accountIdWIN: AccountIdWIN,
        statusId: String
    ): List<User> {
        return withContext(Dispatchers.IO) {
            val misskeyInstance = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
            val responses = misskeyInstance.notes().renotes(
                NotesRenotesRequest.builder()
                    .noteId(statusId)
                    .limit(30L)
                    .build()
            ).get()
            // Users are not deduplicated, so a user with several renotes appears once for each
            // renote.
            mutableListOf<User>().apply {
                for (response in responses) {
                    response.user?.let { add(it) }
                }
            }
        }
    }
}
