// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j.api

/**
 * The OAuth scopes an app asks for.
 */
class Scope(private vararg val names: Name) {

    enum class Name(val value: String) {
        ALL("read write follow"),
    }

    override fun toString(): String = names.joinToString(" ") { it.value }
}
