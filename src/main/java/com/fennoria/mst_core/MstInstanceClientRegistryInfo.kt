package com.fennoria.mst_core

import jp.quasatro.util.MyLog
import org.json.JSONObject

/**
 * The client id and secret the app got when it registered itself on a Mastodon instance.
 */
data class MstInstanceClientRegistryInfo(
    var instanceName: String = "",
    var clientId: String? = null,
    var clientSecret: String? = null,
) {
    /**
     * Field names written here are the ones fromJson reads back.
     */
    fun toJsonText(): String {
        val json = JSONObject()
        json.put("instanceName", instanceName)
        json.put("clientId", clientId)
        json.put("clientSecret", clientSecret)
        return json.toString()
    }

    companion object {
        /**
         * Null input or unparsable JSON gives null, and the error is logged.
         */
        fun fromJson(jsonText: String?): MstInstanceClientRegistryInfo? {
            if (jsonText == null) return null

            return try {
                val json = JSONObject(jsonText)
                MstInstanceClientRegistryInfo(
                    json.optString("instanceName", ""),
                    json.optString("clientId").takeIf { json.has("clientId") },
                    json.optString("clientSecret").takeIf { json.has("clientSecret") },
                )
            } catch (e: Throwable) {
                MyLog.ee(e)
                null
            }
        }
    }
}
