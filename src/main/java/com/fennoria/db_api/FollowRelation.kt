package com.fennoria.db_api

/**
 * Follow state between the account and one user, as of updatedAt.
 */
data class FollowRelation(
    val following: Boolean,
    val followed: Boolean,
    val updatedAt: Long
)
