/*
 * Wraps an HTTP user response. Rate-limit status and access level come from the headers. The body
 * text is kept in json and parsed into user during construction through GraphqlUserParser.
 */
package twitter4j

import jp.quasatro.util.MyLog

class GraphqlUserResponse(res: HttpResponse, registerJson: Boolean) : TwitterResponse {

    @Transient
    private var rateLimitStatus: RateLimitStatus? = RateLimitStatusJSONImpl.createFromResponseHeader(res)
    @Transient
    private var accessLevel: Int = ParseUtil.toAccessLevel(res)
    val json: String = res.asString()

    var user: User? = null

    init {
        parse(json, registerJson)
    }

    override fun getRateLimitStatus(): RateLimitStatus? = rateLimitStatus

    override fun getAccessLevel(): Int = accessLevel

    private fun parse(json: String, registerJson: Boolean) {
        try {
            MyLog.ii("json[${json.length}]")

            this.user = GraphqlUserParser().parse(json, registerJson)
        } catch (te: JSONException) {
            throw TwitterException(te.message, te)
        }
    }

    override fun toString(): String {
        return "GraphqlUserResponse(rateLimitStatus=$rateLimitStatus, accessLevel=$accessLevel)"
    }
}
