/*
 * Formats rate limit counts as remaining over limit, for display.
 */
package com.fennoria.shared_core.util

import twitter4j.RateLimitStatus

object RateLimitUtil {
    /**
     * "remaining/limit", e.g. "299/300".
     */
    fun formatRemainingWithLimit(rateLimitStatus: RateLimitStatus): String {
        return formatRemainingWithLimitIn(rateLimitStatus.remaining, rateLimitStatus.limit)
    }

    /**
     * The same text built from two plain ints.
     */
    fun formatRemainingWithLimitIn(remaining: Int, limit: Int): String {
        return "$remaining/$limit"
    }
}
