// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api

import okhttp3.Response

/**
 * The X-RateLimit-Limit, X-RateLimit-Remaining and X-RateLimit-Reset headers of an answer. reset is
 * the ISO 8601 time the server sends.
 */
class RateLimit(
    val limit: Long,
    val remaining: Long,
    val reset: String,
) {
    override fun toString(): String = "RateLimit(limit=$limit, remaining=$remaining, reset=$reset)"

    companion object {
        /**
         * Null when the answer carries no rate limit headers.
         */
        fun from(response: Response): RateLimit? {
            val limit = response.header("X-RateLimit-Limit")?.toLongOrNull() ?: return null
            val remaining = response.header("X-RateLimit-Remaining")?.toLongOrNull() ?: return null
            return RateLimit(limit, remaining, response.header("X-RateLimit-Reset") ?: "")
        }
    }
}
