/*
 * Converts a twitter4j User into a MentionUser from its id, screen name and display name.
 */
package com.fennoria.publish_tw

import com.fennoria.publish_common.MentionUser
import twitter4j.User

fun User.toMentionUser(): MentionUser {
    return MentionUser(id, screenName, name)
}
