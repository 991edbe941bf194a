/*
 * Turns each API operation into a URL or request body, sends it through the shared TaittsuuClient,
 * and either checks the reply text or wraps it in a TaittsuuResponse. Write actions build a UTF-8
 * form-encoded body with Parameter, or a multipart body for new posts, and throw TaittsuuException
 * when the reply is not the expected success. Read actions build a GET URL with an optional next
 * cursor and pass it to one of four private fetch helpers, which all use access-token auth.
 * Methods holds no state of its own beyond the client, which supplies authentication and the JSON
 * serializer.
 */
package brisatro.methods

import java.io.UnsupportedEncodingException
import jp.quasatro.util.MyLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import brisatro.AuthMode
import brisatro.Parameter
import brisatro.TaittsuuClient
import brisatro.TaittsuuException
import brisatro.TaittsuuResponse
import brisatro.entity.TaiNotificationResult
import brisatro.entity.TaiProfileResult
import brisatro.entity.TaiStampCategoryItemsResult
import brisatro.entity.TaiStatusResult
import brisatro.entity.TaiUserResult

/**
 * TaittsuuClient から各種APIを分離する
 */
class Methods(private val client: TaittsuuClient) {

    /**
     * The post id goes into the URL path, so no form parameters are needed for this DELETE.
     */
    @Throws(TaittsuuException::class)
    fun deleteTaiitsu(taiitusId: Long) {
        val url = "https://taittsuu.com/api/v0.1/taiitsus/$taiitusId"

        // client.delete is given an explicit zero-length body with no media type; offset 0 and
        // byteCount 0 take nothing from the empty byte array.
        val emptyRequestBody = "".toByteArray().toRequestBody(null, 0, 0)
        // A response without a body fails the !! with a NullPointerException rather than a
        // TaittsuuException; string() reads the whole body into memory.
        val text = client.delete(AuthMode.AccessToken, url, emptyRequestBody).body!!.string()

        // Success is an exact text match, so a reply that differs only in whitespace or extra
        // fields counts as a failure even with HTTP 200.
        if (text != """{"message":"success"}""") {
            throw TaittsuuException("delete failed: $text")
        }
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun follow(screenName: String) {
        val params = Parameter()
        // The value sent as target_user_id is whatever the caller passes as screenName.
        params.append("target_user_id", screenName)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        // Follow and unfollow share this URL and differ only in the HTTP method, POST here and
        // DELETE in unfollow.
        val text = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/following", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("follow failed: $text")
        }
    }

    /**
     * Followers come from the public API host, and the helper both stores the raw JSON and
     * deserializes it into TaiUserResult.
     */
    fun followers(targetUserId: String, shownId: String?): TaittsuuResponse<TaiUserResult> {
        val url = StringBuilder()
                .append("https://publicapi.taittsuu.com/publicapi/v0.1/users/$targetUserId/followers")
                .append("?next=${shownId ?: ""}")
                .toString()
        return getUsers(url)
    }

    fun followings(targetUserId: String, shownId: String?): TaittsuuResponse<TaiUserResult> {
        val url = StringBuilder()
                .append("https://publicapi.taittsuu.com/publicapi/v0.1/users/$targetUserId/following")
                .append("?next=${shownId ?: ""}")
                .toString()
        return getUsers(url)
    }

    fun getWebHtml(url: String): String {
        // Unlike every other call here, this uses cookie auth and returns the raw body text with
        // no wrapping or success check.
        return client.get(AuthMode.Cookie, url, null).body!!.string()
    }

    fun homeTimeline(shownId: String? = null): TaittsuuResponse<TaiStatusResult> {
        // Each timeline endpoint sits on its own numbered inner API host, so moving an endpoint
        // means changing the host as well as the path.
        val url = "https://innerapi3.taittsuu.com/api/v0.1/timelines?next=${shownId ?: ""}"
        return getTaiitsus(url)
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun like(taiitsuId: Long) {
        val params = Parameter()
        // The id is passed to Parameter as a Long, whereas postReply converts its id to a String
        // first.
        params.append("taiitsu_id", taiitsuId)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        val text = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/likes", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("like failed: $text")
        }
    }

    fun likes(shownId: String? = null): TaittsuuResponse<TaiStatusResult> {
        // Likes use the same empty-cursor convention as the other timelines: null shownId gives
        // "next=".
        val url = "https://innerapi6.taittsuu.com/api/v0.1/users/likes?next=${shownId ?: ""}"
        return getTaiitsus(url)
    }

    /**
     * Liking users come from the public API host, while retaiitsuUsers uses an inner API host for
     * the matching list.
     */
    fun likingUsers(taiitsuId: Long, shownId: String? = null): TaittsuuResponse<TaiUserResult> {
        val url = StringBuilder()
                .append("https://publicapi.taittsuu.com/publicapi/v0.1/taiitsus/$taiitsuId/liking_users")
                .append("?next=${shownId ?: ""}")
                .toString()
        return getUsers(url)
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun mute(screenName: String) {
        val params = Parameter()
        params.append("target_user_id", screenName)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        // Mute and unmute share this URL, POST to add and DELETE to remove.
        val text = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/muting", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("mute failed: $text")
        }
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun muteRT(screenName: String) {
        val params = Parameter()
        params.append("target_user_id", screenName)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        // The RT variant uses the rt_muting path; its error text is the same "mute failed" as the
        // plain mute, so the message alone does not tell the two apart.
        val text = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/rt_muting", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("mute failed: $text")
        }
    }

    fun notifications(shownId: String? = null): TaittsuuResponse<TaiNotificationResult> {
        // Notifications go through getNotifications, which only stores the JSON text and leaves
        // data unset for the caller to fill.
        val url = "https://innerapi1.taittsuu.com/api/v0.1/users/notices?next=${shownId ?: ""}"
        return getNotifications(url)
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun postReply(text: String, replyType: String, targetPostId: Long) {
        val params = Parameter()
        // Field names here are camelCase, unlike the snake_case names sent to the other form
        // endpoints.
        params.append("targetPostId", targetPostId.toString())
        params.append("replyType", replyType)
        params.append("text", text)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        // The response object is kept, rather than reading only the body, because success is
        // judged by status code below.
        val response = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/reply", body)
        val text = response.body!!.string()
        // The full reply body is logged before the status check, so it appears in the log on both
        // success and failure.
        MyLog.dd("postReply: $text")

        // Only HTTP 200 counts as success; the body text is not inspected, and any other code,
        // including other 2xx codes, throws.
        if (response.code != 200) {
            throw TaittsuuException("post reply failed: $text")
        }
    }

    /**
     * @param targetPostId 返信対象ID
     * @param stampItemId スタンプID
     */
    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun postStamp(targetPostId: Long, stampItemId: Int) {
        // Stamps are sent to the same reply endpoint as postReply, with a stamp item id in place
        // of text.
        val params = Parameter()
        params.append("targetPostId", targetPostId.toString())
        // The replyType is fixed at "10" for stamps; postReply takes it from the caller instead.
        params.append("replyType", "10")
        params.append("stampItemId", stampItemId)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        val response = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/reply", body)
        val text = response.body!!.string()
        MyLog.dd("postReply: $text")

        if (response.code != 200) {
            throw TaittsuuException("post reply failed: $text")
        }
    }

    @Throws(TaittsuuException::class)
    fun postTaiitsu(
            text: String,
            parts: List<MultipartBody.Part>,
            replyRange: Int,
            replyType: Int,
            isDefensive: Boolean,
            isSensitive: Boolean,
            sensitiveWarning: String?
    ) {
        // POST /taiitsus.
        // 以下のパラメータのあとに、渡されたパート（画像や動画など）を続ける。
        // - text
        // - reply_range
        // - reply_type
        // - is_defensive
        // - is_sensitive
        // - sensitive_warning
        // - fileType // パートがある場合のみ

        val multiPartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(MultipartBody.Part.createFormData("text", text))
                .addPart(MultipartBody.Part.createFormData("reply_range", replyRange.toString()))
                .addPart(MultipartBody.Part.createFormData("reply_type", replyType.toString()))
                .addPart(MultipartBody.Part.createFormData("is_defensive", if (isDefensive) "1" else "0"))
                .addPart(MultipartBody.Part.createFormData("is_sensitive", if (isSensitive) "1" else "0"))
                .addPart(MultipartBody.Part.createFormData("sensitive_warning", sensitiveWarning ?: ""))

        // The order of parts is fixed: the six fields above, then fileType only when media exist,
        // then the media parts.
        if (parts.isNotEmpty()) {
            // パートがある場合は fileType を "10" で固定して付ける。
            multiPartBuilder.addPart(MultipartBody.Part.createFormData("fileType", "10"))
        }

        // Media parts are added unchanged and in list order; an empty list produces a text-only
        // post with no fileType field.
        for (media in parts) {
            multiPartBuilder.addPart(media)
        }

        val localBody = multiPartBuilder.build()

        // The multipart body carries its own boundary content type, so no media type is given
        // here.
        val response = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/taiitsus", localBody)
        val responseText = response.body!!.string()

        // As with the other actions, anything but the exact success JSON throws, with the reply
        // text in the message.
        if (responseText != """{"message":"success"}""") {
            throw TaittsuuException("post taiitsu failed: $responseText")
        }
    }

    fun profile(screenName: String): TaittsuuResponse<TaiProfileResult> {
        val url = "https://publicapi.taittsuu.com/publicapi/v0.1/users/$screenName"
        // getProfile stores only the JSON text; data is left unset.
        return getProfile(url)
    }

    fun publicTimeline(shownId: String? = null): TaittsuuResponse<TaiStatusResult> {
        // The public timeline uses the same cursor pattern as the home timeline on a different
        // inner API host.
        val url = "https://innerapi5.taittsuu.com/api/v0.1/publictimelines?next=${shownId ?: ""}"
        return getTaiitsus(url)
    }

    fun reply(shownId: String? = null): TaittsuuResponse<TaiStatusResult> {
        // mediaOnly is fixed to the literal "false" here, while userTimeline sends "1" or "0".
        val url = "https://innerapi8.taittsuu.com/api/v0.1/users/receive_taiitsus?mediaOnly=false&next=${shownId ?: ""}"
        return getTaiitsus(url)
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun retaiitsu(taiitsuId: Long) {
        val params = Parameter()
        params.append("taiitsu_id", taiitsuId)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        val text = client.post(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/retaiitsus", body).body!!.string()

        // Retaiitsu and unretaiitsu share this URL, POST to add and DELETE to remove.
        if (text != """{"message":"success"}""") {
            throw TaittsuuException("retaiitsu failed: $text")
        }
    }

    fun retaiitsuUsers(taiitsuId: Long, shownId: String? = null): TaittsuuResponse<TaiUserResult> {
        // This list uses an inner API host with access-token auth, and getUsers deserializes the
        // result into TaiUserResult.
        val url = StringBuilder()
                .append("https://innerapi7.taittsuu.com/api/v0.1/taiitsus/$taiitsuId/retaiitsu_users")
                .append("?next=${shownId ?: ""}")
                .toString()
        return getUsers(url)
    }

    @Throws(UnsupportedEncodingException::class)
    fun search(text: String, onlyMe: Boolean, shownId: String? = null): TaittsuuResponse<TaiStatusResult> {
        val params = Parameter()
        params.append("query", text)
        // onlyMe is sent as 1 or 0, not as a boolean string.
        params.append("onlyMe", if (onlyMe) 1 else 0)
        // Unlike the other list methods, a null shownId leaves next out of the query entirely
        // instead of sending it empty.
        if (shownId != null) {
            params.append("next", shownId)
        }

        // The same Parameter output that other methods send as a form body becomes the query
        // string here, so encoding of query and cursor is up to Parameter.build.
        val url = "https://innersearchapi1.taittsuu.com/api/v0.1/search/taiitsus?${params.build()}"
        return getTaiitsus(url)
    }

    fun stampCategoryItems(id: Int): TaittsuuResponse<TaiStampCategoryItemsResult> {
        val url = "https://innerapi6.taittsuu.com/api/v0.1/stamps/$id/items"
        // This fetches and deserializes directly instead of going through a private helper, so
        // json and data are both set.
        val responseText = client.get(AuthMode.AccessToken, url, null).body!!.string()

        return TaittsuuResponse<TaiStampCategoryItemsResult>().apply {
            json = responseText

            data = client.serializer.fromJson(responseText, TaiStampCategoryItemsResult::class.java)
        }
    }

    /**
     * A single post is fetched as TaiStatusResult through the same helper as the timelines, which
     * sets only json.
     */
    fun taiitsu(taiitsuId: Long): TaittsuuResponse<TaiStatusResult> {
        val url = "https://publicapi.taittsuu.com/publicapi/v0.1/taiitsus/$taiitsuId"
        return getTaiitsus(url)
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun unfollow(screenName: String) {
        val params = Parameter()
        params.append("target_user_id", screenName)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        // DELETE is sent with a form body naming the target, on the same URL that follow POSTs to.
        val text = client.delete(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/following", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("unfollow failed: $text")
        }
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun unlike(taiitsuId: Long) {
        val params = Parameter()
        params.append("taiitsu_id", taiitsuId)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        // The like is removed by sending the same taiitsu_id form body that like POSTs, this time
        // with DELETE.
        val text = client.delete(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/likes", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("unlike failed: $text")
        }
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun unmute(screenName: String) {
        val params = Parameter()
        params.append("target_user_id", screenName)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        val text = client.delete(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/muting", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("unmute failed: $text")
        }
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun unmuteRT(screenName: String) {
        val params = Parameter()
        params.append("target_user_id", screenName)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        val text = client.delete(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/rt_muting", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("unmute failed: $text")
        }
    }

    @Throws(UnsupportedEncodingException::class, TaittsuuException::class)
    fun unretaiitsu(taiitsuId: Long) {
        val params = Parameter()
        params.append("taiitsu_id", taiitsuId)
        val body = params.build().toRequestBody(
                "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()
        )

        val text = client.delete(AuthMode.AccessToken, "https://taittsuu.com/api/v0.1/users/retaiitsus", body).body!!.string()

        if (text != """{"message":"success"}""") {
            throw TaittsuuException("unretaiitsu failed: $text")
        }
    }

    /**
     * mediaOnly は「メディア付き」オプションを指定する。
     */
    fun userTimeline(screenName: String, shownId: String? = null, mediaOnly: Boolean = false): TaittsuuResponse<TaiStatusResult> {
        // For example, screenName "abc", shownId null and mediaOnly true give
        // ".../users/abc/taiitsus?next=&mediaOnly=1".
        val url = "https://innerapi2.taittsuu.com/api/v0.1/users/$screenName/taiitsus?next=${shownId ?: ""}&mediaOnly=${if (mediaOnly) "1" else "0"}"

        return getTaiitsus(url)
    }

    private fun getNotifications(url: String): TaittsuuResponse<TaiNotificationResult> {
        // Every private helper issues a GET with access-token auth and no body, and reads the
        // whole reply as text.
        val responseText = client.get(AuthMode.AccessToken, url, null).body!!.string()

        return TaittsuuResponse<TaiNotificationResult>().apply {
            // Only the raw JSON is stored; data is left at whatever TaittsuuResponse sets by
            // default.
            this.json = responseText
        }
    }

    private fun getProfile(url: String): TaittsuuResponse<TaiProfileResult> {
        val responseText = client.get(AuthMode.AccessToken, url, null).body!!.string()

        return TaittsuuResponse<TaiProfileResult>().apply {
            this.json = responseText
        }
    }

    private fun getTaiitsus(url: String): TaittsuuResponse<TaiStatusResult> {
        val responseText = client.get(AuthMode.AccessToken, url, null).body!!.string()

        return TaittsuuResponse<TaiStatusResult>().apply {
            // Timelines, search and single posts all share this helper, so none of them get a
            // deserialized data value here.
            this.json = responseText
        }
    }

    private fun getUsers(url: String): TaittsuuResponse<TaiUserResult> {
        val responseText = client.get(AuthMode.AccessToken, url, null).body!!.string()

        return TaittsuuResponse<TaiUserResult>().apply {
            this.json = responseText
            // Among the four private helpers, only this one also deserializes, so user lists are
            // the only helper results with data filled in.
            this.data = client.serializer.fromJson(responseText, TaiUserResult::class.java)
        }
    }
}
