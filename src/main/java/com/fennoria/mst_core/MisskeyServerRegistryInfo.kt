/*
 * Holds a server name and client secret and round-trips them as a JSON object string. toJsonText
 * writes both keys, and fromJson reads them back.
 */
package com.fennoria.mst_core

import jp.quasatro.util.MyLog
import org.json.JSONObject

data class MisskeyServerRegistryInfo(
        val serverName: String,
        val clientSecret: String
) {
    fun toJsonText(): String {
        val json = JSONObject()
        json.put("serverName", serverName)
        json.put("clientSecret", clientSecret)
        return json.toString()
    }
    companion object {
        fun fromJson(json: String?): MisskeyServerRegistryInfo? {
            if (json == null) return null

            return try {
                val jsonObject = JSONObject(json)
                // If "serverName" is absent, the value of "instanceName" is used instead, and an
                // empty string if both are missing.
                val serverName = jsonObject.optString("serverName", jsonObject.optString("instanceName", ""))
                val clientSecret = jsonObject.optString("clientSecret", "")
                MisskeyServerRegistryInfo(serverName, clientSecret)
            } catch (e: Throwable) {
                MyLog.ee("catch")
                MyLog.ee(e)
                null
            }
        }
    }
}
