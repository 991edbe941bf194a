package com.fennoria.core_tw

import com.fennoria.shared_api.SharedRateLimit
import com.fennoria.shared_core.util.RateLimitUtil
import twitter4j.RateLimitStatus

/**
 * The rate limit of the last Twitter request, as the shared screens show it.
 */
class TwitterSharedRateLimitImpl(private val lastRateLimit: RateLimitStatus) : SharedRateLimit {

    override fun getRemainingAPIPerLimit(): String {
        return RateLimitUtil.formatRemainingWithLimit(lastRateLimit)
    }

    override val resetTimeInSeconds: Int
        get() = lastRateLimit.resetTimeInSeconds
}
