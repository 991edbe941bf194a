// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api

/**
 * Paging of a list request: the max_id, since_id, limit and min_id query parameters. Unset values
 * are left out of the request.
 */
class Range(
    val maxId: Long? = null,
    val sinceId: String? = null,
    val limit: Int? = null,
    val minId: String? = null,
) {
    internal fun toParameters(): List<Pair<String, String>> = listOfNotNull(
        maxId?.let { "max_id" to it.toString() },
        sinceId?.let { "since_id" to it },
        minId?.let { "min_id" to it },
        limit?.let { "limit" to it.toString() },
    )
}
