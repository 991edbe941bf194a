// Stand-in for the cursor field that the app's twitter4j fork adds to twitter4j.Query.
package twitter4j

internal val queryCursors = WeakIdentityMap<Query, String>()

/**
 * The search page cursor; null asks for the first page.
 */
var Query.cursor: String?
    get() = queryCursors[this]
    set(value) {
        queryCursors[this] = value
    }
