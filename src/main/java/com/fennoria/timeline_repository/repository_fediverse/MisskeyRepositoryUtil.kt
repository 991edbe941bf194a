/*
 * Turns JSON array text into one entry per element, pairing its "id" with its JSON text, the list
 * type the repository's save methods take.
 */
package com.fennoria.timeline_repository.repository_fediverse

import com.fennoria.db_api.JsonDumpDataByString
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException

object MisskeyRepositoryUtil {
    fun convertToJsonDumpList(jsonArrayText: String): List<JsonDumpDataByString> {
        // Empty text yields an empty list without attempting to parse.
        if (jsonArrayText.isEmpty()) {
            return emptyList()
        }

        val result = mutableListOf<JsonDumpDataByString>()
        // A JSONException, such as a non-object element or one lacking "id", is logged and stops
        // the loop, so entries parsed before it are still returned.
        try {
            val jsonArray = JSONArray(jsonArrayText)
            for (index in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(index)
                val id = jsonObject.getString("id")
                val text = jsonObject.toString()
                result.add(JsonDumpDataByString(id, text))
            }
        } catch (e: JSONException) {
            MyLog.ee(e)
        }
        return result
    }
}
