/*
 * The pinned tweet id of a Twitter user as last checked (0 when the user has none), with the
 * times it was updated and checked. A record goes stale a day after it was checked.
 */
package com.fennoria.domain

data class UserPinnedTweet(
    val screenName: ScreenName,
    val userId: Long,
    val pinnedTweetId: Long,
    @get:JvmName("isExpiredValue")
    val isExpired: Boolean,
    val updatedAt: Long,
    val checkedAt: Long,
) {
    /**
     * True when flagged expired or when the check is older than the expiry period.
     */
    fun isExpired(): Boolean = isExpired || secondsToExpire() <= 0

    fun secondsToExpire(): Long = (checkedAt + EXPIRE_MSEC - System.currentTimeMillis()) / 1000

    companion object {
        const val EXPIRE_MSEC = 24L * 3600 * 1000
    }
}
