/*
 * Formats a rate limit's remaining and total counts by narrowing both to Int and delegating to
 * RateLimitUtil.
 */
package com.fennoria.core_fediverse

import com.fennoria.shared_core.util.RateLimitUtil
import mastodon4j.api.RateLimit

object MstRateLimitUtil {
    fun formatRemainingWithLimit(rateLimitStatus: RateLimit): String {
        return RateLimitUtil.formatRemainingWithLimitIn(rateLimitStatus.remaining.toInt(), rateLimitStatus.limit.toInt())
    }
}
