/*
 * Looks up several Misskey users by id in one request, blocking on get() until the response array
 * arrives.
 */
package com.fennoria.publish_mky.worker

import misskey4j.Misskey
import misskey4j.api.request.users.UsersShowMultipleRequest
import misskey4j.api.response.users.UsersShowResponse

internal fun showMentionUsers(misskey: Misskey, mentions: List<String>): Array<UsersShowResponse> {
    return misskey.users().show(
        UsersShowMultipleRequest.builder().userIds(mentions).build()
    ).get()
}
