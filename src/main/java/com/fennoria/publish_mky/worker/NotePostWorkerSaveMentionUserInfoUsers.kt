/*
 * Looks up several mentioned users in one users/show request through misskey4j, passing the IDs as
 * the userIds list, and returns the response body unwrapped by get().
 */
package com.fennoria.publish_mky.worker

import misskey4j.Misskey
import misskey4j.api.request.users.UsersShowMultipleRequest
import misskey4j.api.response.users.UsersShowResponse

private suspend fun showMentionUsers(misskey: Misskey, mentions: List<String>): Array<UsersShowResponse> {
    val usersShowMultipleRequest = UsersShowMultipleRequest.builder()
        .userIds(mentions)
        .build()
    return misskey.users().show(usersShowMultipleRequest).get()
}
