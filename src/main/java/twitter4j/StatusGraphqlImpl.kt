package twitter4j

/**
 * A tweet of a GraphQL timeline as a twitter4j Status.
 *
 * A timeline item's itemContent is {"itemType":"TimelineTweet","tweet_results":{"result":tweet},
 * "promotedMetadata" (ads only)}; a tweet is {"__typename":"Tweet","rest_id","core":{"user_results":
 * {"result":user}},"legacy":{v1.1 status fields},"edit_control","card","source",
 * "quoted_status_result"} (or {"__typename":"TweetWithVisibilityResults","tweet":tweet}), with the
 * retweeted tweet under legacy.retweeted_status_result. The v1.1 fields are read by twitter4j's own
 * status parser; the user, the retweeted and the quoted tweet are GraphQL objects of their own.
 */
class StatusGraphqlImpl private constructor(parts: Parts) : ExtendedStatus, Status by parts.legacyStatus {

    private val userInfo: UserGraphqlImpl = parts.user
    private val retweeted: StatusGraphqlImpl? = parts.retweeted
    private val quoted: StatusGraphqlImpl? = parts.quoted

    override val card: Card? = parts.card
    override val isPromoted: Boolean = parts.isPromoted
    override val editControl: EditControl? = parts.editControl
    override val initialTweetId: Long = parts.initialTweetId

    /**
     * From the raw JSON kept for a timeline status: the itemContent it was parsed from.
     */
    @Throws(TwitterException::class)
    constructor(rawJSON: String) : this(readItemContent(rawJSON))

    override fun getUser(): User = userInfo

    override fun isRetweet(): Boolean = retweeted != null

    override fun getRetweetedStatus(): Status? = retweeted

    override fun getQuotedStatus(): Status? = quoted

    override fun equals(other: Any?): Boolean {
        return this === other || (other is Status && other.id == id)
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String {
        return "StatusGraphqlImpl(id=$id, user=@${userInfo.screenName}, retweet=$isRetweet, promoted=$isPromoted)"
    }

    private class Parts(
        val legacyStatus: Status,
        val user: UserGraphqlImpl,
        val retweeted: StatusGraphqlImpl?,
        val quoted: StatusGraphqlImpl?,
        val card: Card?,
        val isPromoted: Boolean,
        val editControl: EditControl?,
        val initialTweetId: Long,
    )

    companion object {
        /**
         * A timeline item's itemContent to a status; a promoted item (with promotedMetadata) gives
         * a status whose isPromoted is true.
         */
        @Throws(TwitterException::class)
        fun parse(itemContent: JSONObject): Status {
            return StatusGraphqlImpl(wrapJSONException { partsOfItemContent(itemContent) })
        }

        private fun readItemContent(rawJSON: String): Parts {
            return wrapJSONException { partsOfItemContent(JSONObject(rawJSON)) }
        }

        private inline fun <T> wrapJSONException(block: () -> T): T {
            try {
                return block()
            } catch (e: JSONException) {
                throw TwitterException(e.message, e)
            } catch (e: NumberFormatException) {
                throw TwitterException(e.message, e)
            }
        }

        private fun partsOfItemContent(itemContent: JSONObject): Parts {
            val result = itemContent.getJSONObject("tweet_results").getJSONObject("result")
            return partsOfTweet(result, itemContent.has("promotedMetadata"))
        }

        private fun partsOfTweet(result: JSONObject, isPromoted: Boolean): Parts {
            // 閲覧制限付きのツイートは "tweet" の下に本体がある
            val tweet = if (result.optString("__typename") == "TweetWithVisibilityResults") {
                result.getJSONObject("tweet")
            } else {
                result
            }
            val legacy = tweet.getJSONObject("legacy")

            val retweeted = legacy.optJSONObject("retweeted_status_result")?.optJSONObject("result")?.let {
                StatusGraphqlImpl(partsOfTweet(it, false))
            }
            val quoted = tweet.optJSONObject("quoted_status_result")?.optJSONObject("result")?.let {
                // 削除済みなど本体のない引用先は引用なしとする
                if (it.has("legacy") || it.has("tweet")) StatusGraphqlImpl(partsOfTweet(it, false)) else null
            }

            val user = UserGraphqlImpl(tweet.getJSONObject("core").getJSONObject("user_results").getJSONObject("result"))

            val editControlJson = tweet.optJSONObject("edit_control")
            val editTweetIds = editControlJson?.let {
                // 最新版以外では edit_control_initial の下にある
                (it.optJSONObject("edit_control_initial") ?: it).optJSONArray("edit_tweet_ids")
            }?.let { array ->
                LongArray(array.length()) { i -> array.getString(i).toLong() }
            }
            val initialTweetId = editControlJson?.takeIf { !it.isNull("initial_tweet_id") }?.getString("initial_tweet_id")?.toLong()
                ?: editTweetIds?.firstOrNull()
                ?: -1L

            return Parts(
                legacyStatus = StatusJSONImpl(toV1Json(tweet, legacy)),
                user = user,
                retweeted = retweeted,
                quoted = quoted,
                card = tweet.optJSONObject("card")?.let { GraphqlParserUtil.parseCard(it) },
                isPromoted = isPromoted,
                editControl = editTweetIds?.let { EditControl(it) },
                initialTweetId = initialTweetId,
            )
        }

        /**
         * legacy in the shape of a v1.1 status: the id from rest_id, the *_str ids as numbers and
         * the source from the tweet when legacy has none. The user, retweeted and quoted tweets are
         * left to this class.
         */
        private fun toV1Json(tweet: JSONObject, legacy: JSONObject): JSONObject {
            val json = JSONObject(legacy.toString())
            json.remove("retweeted_status_result")
            val id = tweet.getString("rest_id")
            json.put("id", id.toLong())
            json.put("id_str", id)
            for (key in arrayOf("in_reply_to_status_id", "in_reply_to_user_id", "quoted_status_id")) {
                // JSON の null は "null" と読まれるので isNull で除く
                if (!json.has(key) && !json.isNull(key + "_str")) {
                    json.put(key, json.getString(key + "_str").toLong())
                }
            }
            if (!json.has("source") && !tweet.isNull("source")) {
                json.put("source", tweet.getString("source"))
            }
            return json
        }
    }
}
