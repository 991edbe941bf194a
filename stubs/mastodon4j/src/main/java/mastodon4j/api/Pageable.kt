// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api

/**
 * One page of a list answer, with the paging link the server sent in its Link header (null when
 * there was none).
 */
class Pageable<T>(
    val part: List<T>,
    val link: Link?,
)

/**
 * The Link header of a list answer. maxId is the max_id of the rel="next" link, which fetches the
 * following (older) page; 0 when the header has no next link.
 */
class Link(
    val maxId: Long,
) {
    override fun toString(): String = "Link(maxId=$maxId)"

    companion object {
        private val NEXT_MAX_ID = Regex("""<([^>]*)>\s*;\s*rel="next"""")

        internal fun parse(header: String?): Link? {
            if (header == null) {
                return null
            }
            val nextUrl = NEXT_MAX_ID.find(header)?.groupValues?.get(1)
            val maxId = nextUrl?.let { Regex("""[?&]max_id=(\d+)""").find(it)?.groupValues?.get(1)?.toLongOrNull() }
            return Link(maxId ?: 0L)
        }
    }
}
