/*
 * The relation between one of the user's Mastodon/Misskey accounts and another user (by full
 * acct), as stored in the fediverse_relation table.
 */
package com.fennoria.domain

data class FediverseRelation(
    val accountId: String,
    val accountInstanceName: String,
    val userFullAcct: String,
    val isFollowing: Boolean,
    val isFollowed: Boolean,
    val isBlocking: Boolean,
    val isBlocked: Boolean,
    val isShowBoost: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)
