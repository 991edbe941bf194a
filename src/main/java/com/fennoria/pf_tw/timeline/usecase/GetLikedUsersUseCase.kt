/*
 * Fetches, on the IO dispatcher, the users who liked one status, using the account's Twitter API
 * v2 client and asking for id, creation time, name, username and profile image.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.User2
import twitter4j.v2

class GetLikedUsersUseCase {
    suspend fun getLikedUsers(accountId: AccountId, statusId: Long): List<User2> {
        return withContext(Dispatchers.IO) {
            val response = Twitter4JUtil.getTwitterInstance(accountId).v2.getLikingUsers(
                statusId, userFields = "id,created_at,name,username,profile_image_url")
            // An empty users list is swapped for emptyList(); otherwise the response's own list is
            // returned.
            if (response.users.isEmpty()) emptyList() else response.users
        }
    }
}
