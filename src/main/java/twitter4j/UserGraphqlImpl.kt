package twitter4j

/**
 * A user node of the GraphQL web API ({"__typename":"User","rest_id","legacy":{...}}) as a
 * twitter4j User. "legacy" holds the v1.1 user fields, read by twitter4j's own user parser with
 * rest_id as the id; the relationship flag blocking is kept beside them.
 */
class UserGraphqlImpl private constructor(
    private val legacyUser: User,
    /**
     * The signed-in user blocks this user (legacy.blocking, false when absent).
     */
    val blocking: Boolean
) : User by legacyUser {

    @Throws(TwitterException::class)
    constructor(userNode: JSONObject) : this(parseLegacy(userNode), userNode.getJSONObject("legacy").optBoolean("blocking"))

    override fun equals(other: Any?): Boolean {
        return this === other || (other is User && other.id == id)
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String {
        return "UserGraphqlImpl(id=$id, screenName=$screenName, blocking=$blocking)"
    }

    private companion object {
        fun parseLegacy(userNode: JSONObject): User {
            try {
                val json = JSONObject(userNode.getJSONObject("legacy").toString())
                val id = userNode.getString("rest_id")
                json.put("id", id.toLong())
                json.put("id_str", id)
                return UserJSONImpl(json)
            } catch (e: JSONException) {
                throw TwitterException(e.message, e)
            } catch (e: NumberFormatException) {
                throw TwitterException(e.message, e)
            }
        }
    }
}
