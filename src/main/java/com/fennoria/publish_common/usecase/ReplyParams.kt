/*
 * Carries reply parameters. equals and hashCode are overridden because a data class would compare
 * the array by reference, so here excludeReplyUserIds is compared and hashed by content.
 */
package com.fennoria.publish_common.usecase

data class ReplyParams(
    val inReplyToTweetId: Long?,
    val excludeReplyUserIds: Array<Long>,
    val text: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReplyParams

        if (inReplyToTweetId != other.inReplyToTweetId) return false
        if (!excludeReplyUserIds.contentEquals(other.excludeReplyUserIds)) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        // A null inReplyToTweetId contributes 0.
        var result = inReplyToTweetId?.hashCode() ?: 0
        result = 31 * result + excludeReplyUserIds.contentHashCode()
        result = 31 * result + text.hashCode()
        return result
    }
}
