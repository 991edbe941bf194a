// Stand-in for Query.setCursor(String) of the app's twitter4j fork, the setter form of Query.cursor.
package twitter4j

fun Query.setCursor(cursor: String?) {
    queryCursors[this] = cursor
}
