// Stand-in for the cursor field that the app's twitter4j fork adds to twitter4j.Paging.
package twitter4j

private val pagingCursors = WeakIdentityMap<Paging, String>()

/**
 * The page cursor of a cursor-paged timeline (GraphQL, DM events); null asks for the first page.
 */
var Paging.cursor: String?
    get() = pagingCursors[this]
    set(value) {
        pagingCursors[this] = value
    }
