/*
 * Exposes the last received RateLimit through the SharedRateLimit interface. The remaining-calls
 * text is formatted by MstRateLimitUtil, and the reset value is converted to whole seconds.
 */
package com.fennoria.core_fediverse

import com.fennoria.shared_api.SharedRateLimit

import mastodon4j.api.RateLimit
import mastodon4j.api.entity.util.CalckeyCompatUtil

class MastodonSharedRateLimitImpl(private val lastRateLimit: RateLimit) : SharedRateLimit {

    override fun getRemainingAPIPerLimit(): String {
        return MstRateLimitUtil.formatRemainingWithLimit(lastRateLimit)
    }

    override val resetTimeInSeconds: Int
        get() {
            val resetDate = CalckeyCompatUtil.parseDate(lastRateLimit.reset)
            // Milliseconds are truncated, so 90_500 becomes 90, and a reset value that cannot be
            // parsed gives 0.
            return resetDate?.let { (it.time / 1000).toInt() } ?: 0
        }
}
