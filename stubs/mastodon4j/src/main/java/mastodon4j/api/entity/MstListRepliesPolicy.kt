// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api.entity

/**
 * Which replies a list shows: to any followed user, to members of the list, or none.
 */
enum class MstListRepliesPolicy(val value: String) {
    Followed("followed"),
    List("list"),
    None("none");

    companion object {
        fun fromString(value: String?): MstListRepliesPolicy? = entries.firstOrNull { it.value == value }
    }
}
