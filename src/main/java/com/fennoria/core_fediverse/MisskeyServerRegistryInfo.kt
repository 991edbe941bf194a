/*
 * Holds a server name and client secret and moves them to and from JSON text. fromJson reads and
 * toJsonText writes.
 */
package com.fennoria.core_fediverse

import jp.quasatro.util.MyLog
import org.json.JSONException
import org.json.JSONObject

data class MisskeyServerRegistryInfo(
    val serverName: String,
    val clientSecret: String) {

    companion object {
        /**
         * Returns null for null input and also for text that fails to parse. A missing serverName
         * falls back to instanceName, then to an empty string.
         */
        fun fromJson(jsonText: String?): MisskeyServerRegistryInfo? {
            return jsonText?.let { text ->
                try {
                    JSONObject(text).let { json ->
                        MisskeyServerRegistryInfo(
                            json.optString("serverName", json.optString("instanceName", "")),
                            json.optString("clientSecret", "")
                        )
                    }
                } catch (e: Throwable) {
                    MyLog.ee("catch")
                    MyLog.ee(e)
                    null
                }
            }
        }
    }

    @Throws(JSONException::class)
    fun toJsonText(): String {
        val json = JSONObject().apply {
            put("serverName", serverName)
            put("clientSecret", clientSecret)
        }
        return json.toString()
    }
}
