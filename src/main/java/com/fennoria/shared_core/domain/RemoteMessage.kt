package com.fennoria.shared_core.domain

import jp.quasatro.util.MyLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Notices published for the app's editions, one entry per application (package name):
 * {"applications": {"<package>": {"message": "...", "detail": "<html>"}}}.
 */
class RemoteMessage(val entries: Map<String, RemoteMessageEntry>) {

    /**
     * message: the one-line notice; detailText: the HTML shown when it is tapped (may be empty).
     */
    data class RemoteMessageEntry(val message: String, val detailText: String)

    /**
     * Null when there is no notice for the application.
     */
    fun getApplicationEntry(packageName: String): RemoteMessageEntry? = entries[packageName]

    companion object {
        fun getEmptyValue(): RemoteMessage = RemoteMessage(mapOf())

        /**
         * Null (logged) when the text is not such a JSON object; entries without a message are
         * left out.
         */
        fun fromJson(jsonText: String, logger: MyLogger): RemoteMessage? {
            return try {
                val applications = JSONObject(jsonText).optJSONObject("applications") ?: JSONObject()
                val entries = HashMap<String, RemoteMessageEntry>()
                applications.keys().forEach { packageName ->
                    val entry = applications.optJSONObject(packageName) ?: return@forEach
                    val message = entry.optString("message", "")
                    if (message.isNotEmpty()) {
                        entries[packageName] = RemoteMessageEntry(message, entry.optString("detail", ""))
                    }
                }
                RemoteMessage(entries)
            } catch (e: JSONException) {
                logger.ee(e)
                null
            }
        }
    }
}
