/*
 * Fetches up to 30 renotes of a note on the IO dispatcher and returns the users who made them,
 * skipping renotes that carry no user.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.api.request.notes.NotesRenotesRequest
import misskey4j.entity.User

class GetMkyRenotedUsersUseCase {
    val logger = MyLogger("")

    suspend fun getRenotedUsers(win: AccountIdWIN, statusId: String) : List<User> {
        return withContext(Dispatchers.IO) {
            val instance = Misskey4jUtil.getMisskeyInstance(win, logger)
            val response = instance.notes().renotes(
                NotesRenotesRequest.builder().noteId(statusId).limit(30).build()
            ).get()
            // There is no deduplication, so a user who renoted more than once appears once per
            // renote.
            response.mapNotNull {
                it.user
            }
        }
    }
}
