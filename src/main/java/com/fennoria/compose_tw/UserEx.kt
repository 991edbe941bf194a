/*
 * Converts a twitter4j User into a MentionUser, copying its id, screen name and name.
 */
package com.fennoria.compose_tw

import com.fennoria.compose.MentionUser

import twitter4j.User

fun User.toMentionUser(): MentionUser {
    return MentionUser(
        id = this.id,
        screenName = this.screenName,
        name = this.name
    )
}
