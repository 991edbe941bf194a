/*
 * Holds a user's numeric id, screen name and display name.
 */
package com.fennoria.publish_common

data class MentionUser(
    val id: Long,
    val screenName: String,
    val name: String,
)
