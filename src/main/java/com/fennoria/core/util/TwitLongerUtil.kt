/*
 * Runs a prepared OkHttp call to a TwitLonger endpoint and copies the fields of the JSON reply
 * into a plain mutable holder. execute blocks the calling thread until the response arrives.
 */
package com.fennoria.core.util

import jp.quasatro.util.MyLog
import okhttp3.Call
import org.json.JSONObject

internal object TwitLongerUtil {
    class TwitLongerResponse {
        var id: String? = null
        var screenName: String? = null
        var twitterUserId: String? = null
        var twitterStatusId: String? = null
        var content: String? = null
        var replyToId: Long = 0
        var postTime: String? = null
        var shortUrl: String? = null
        var fullUrl: String? = null
        var tweetContent: String? = null
    }

    fun getTwitLongerRequest(call: Call): TwitLongerResponse? {
        var result: TwitLongerUtil.TwitLongerResponse? = null
        try {
            // The HTTP status is not checked, so whatever body arrives is parsed as JSON.
            val twitLongerResponse = call.execute()

            // dump response
            MyLog.d("TwitLonger response: " + twitLongerResponse.message)

            // parse http response body
            val jsonString = twitLongerResponse.body!!.string()

            // parse json
            val r = TwitLongerResponse()
            val jsonObject = JSONObject(jsonString)
            // optString and optLong do not throw on missing keys: absent strings become empty and
            // reply_to_id becomes 0, so a non-null result does not prove that every field was
            // present.
            r.id = jsonObject.optString("id")
            r.screenName = jsonObject.optString("screen_name")
            r.twitterUserId = jsonObject.optString("twitter_user_id")
            r.twitterStatusId = jsonObject.optString("twitter_status_id")
            r.content = jsonObject.optString("content")
            r.replyToId = jsonObject.optLong("reply_to_id")
            r.postTime = jsonObject.optString("post_time")
            r.shortUrl = jsonObject.optString("short_url")
            r.fullUrl = jsonObject.optString("full_url")
            r.tweetContent = jsonObject.optString("tweet_content")

            result = r
        } catch (e: Exception) {
            MyLog.e(e)
        }
        return result
    }
}
