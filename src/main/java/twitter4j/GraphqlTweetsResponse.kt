/*
 * Wraps an HTTP timeline response. The constructor reads the rate-limit and access-level headers,
 * then parses the body at once through GraphqlTweetsParser, filling tweets and nextQuery.
 * Malformed JSON surfaces as a TwitterException thrown from the constructor.
 */
package twitter4j

import jp.quasatro.util.MyLog

class GraphqlTweetsResponse(res: HttpResponse, registerJson: Boolean, sortNewest: Boolean) : TwitterResponse {

    @Transient
    private var rateLimitStatus: RateLimitStatus? = RateLimitStatusJSONImpl.createFromResponseHeader(res)
    @Transient
    private var accessLevel: Int = ParseUtil.toAccessLevel(res)

    // 「さらに表示」のQuery
    private var _nextQuery: Query? = null
    val nextQuery: Query? get() = _nextQuery

    private val _tweets by lazy { ArrayList<Status>() }
    val tweets: List<Status> get() = _tweets

    init {
        parse(res.asString()!!, registerJson, sortNewest)
    }

    override fun getRateLimitStatus(): RateLimitStatus? = rateLimitStatus

    override fun getAccessLevel(): Int = accessLevel

    /**
     * The parser has already dropped blocked and invalid items. Sorting is optional and by
     * descending id, so ids 5, 9, 7 become 9, 7, 5. Promoted tweets are removed last, whether or
     * not the list was sorted.
     */
    private fun parse(json: String, registerJson: Boolean, sortNewest: Boolean) {
        try {
            MyLog.ii("json[${json.length}]")

            _tweets.clear()
            val parser = GraphqlTweetsParser()
            parser.parseTweets(json, _tweets, registerJson)
            _nextQuery = parser.nextQuery

            // id順にソート（新しい順）
            if (sortNewest) {
                if (_tweets.size > 1) {
                    _tweets.sortByDescending {
                        it.id
                    }
                }
            }

            // プロモーションツイートを除外
            _tweets.removeAll { it.isPromoted }
        } catch (e: JSONException) {
            throw TwitterException(e.message, e)
        }
    }

    override fun toString(): String {
        return "GraphqlResponse(rateLimitStatus=$rateLimitStatus, accessLevel=$accessLevel, tweets=${tweets.size})"
    }
}
