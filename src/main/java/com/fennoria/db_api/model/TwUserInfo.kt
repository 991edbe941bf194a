package com.fennoria.db_api.model

import com.fennoria.domain.ScreenName

/**
 * One row of the Twitter user_info table, used to suggest screen names.
 */
data class TwUserInfo(
    val userId: String,
    val screenName: ScreenName,
    val name: String,
    val profileUrl: String?,
    val lastMentionedAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
)
