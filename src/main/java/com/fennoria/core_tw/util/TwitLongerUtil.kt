/*
 * Executes a prepared OkHttp call synchronously and maps the JSON object in its body into a
 * TwitLongerResponse. Any failure along the way is logged and yields null.
 */
package com.fennoria.core_tw.util

import jp.quasatro.util.MyLog
import okhttp3.Call
import org.json.JSONObject

object TwitLongerUtil {
    /**
     * Fields mirror the JSON keys read below. After parsing, missing keys hold the optString and
     * optLong defaults rather than null.
     */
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
        return try {
            // execute() blocks until the response arrives, so this must run off the main thread.
            val response = call.execute()
            MyLog.d("TwitLonger response: " + response.message)
            val body = response.body
            // A null body throws at !!, and a body that is not a JSON object throws in the
            // JSONObject constructor. Both are caught and give null. The HTTP status itself is
            // only logged, not checked.
            val bodyString = body!!.string()
            val twitLongerResponse = TwitLongerResponse()
            val jsonObject = JSONObject(bodyString)
            twitLongerResponse.id = jsonObject.optString("id")
            twitLongerResponse.screenName = jsonObject.optString("screen_name")
            twitLongerResponse.twitterUserId = jsonObject.optString("twitter_user_id")
            twitLongerResponse.twitterStatusId = jsonObject.optString("twitter_status_id")
            twitLongerResponse.content = jsonObject.optString("content")
            twitLongerResponse.replyToId = jsonObject.optLong("reply_to_id")
            twitLongerResponse.postTime = jsonObject.optString("post_time")
            twitLongerResponse.shortUrl = jsonObject.optString("short_url")
            twitLongerResponse.fullUrl = jsonObject.optString("full_url")
            twitLongerResponse.tweetContent = jsonObject.optString("tweet_content")
            twitLongerResponse
        } catch (e: Exception) {
            MyLog.e(e)
            null
        }
    }
}
