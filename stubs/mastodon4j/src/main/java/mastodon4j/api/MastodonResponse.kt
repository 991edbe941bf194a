// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api

/**
 * The parsed value of an answer with its HTTP status code and the rate limit the server reported.
 */
class MastodonResponse<T>(
    val value: T,
    val code: Int,
    val rateLimit: RateLimit?,
)
