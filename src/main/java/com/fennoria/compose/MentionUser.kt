/*
 * Plain value holding a user's id, screen name and name.
 */
package com.fennoria.compose

data class MentionUser(
    val id: Long,
    val screenName: String,
    val name: String
)
