/*
 * Builds one User from data.user.result of a response. If asked, it registers the whole response
 * text as that user's JSON. A missing node throws JSONException.
 */
package twitter4j

internal class GraphqlUserParser {
    fun parse(json: String, registerJson: Boolean): User {
        val root = JSONObject(json)
        val userNode = root.getJSONObject("data")
            .getJSONObject("user")
            .getJSONObject("result")

        val userNew = UserGraphqlImpl(userNode)

        if (registerJson) {
            TwitterObjectFactory.registerJSONObject(userNew, json)
        }

        return userNew
    }
}
