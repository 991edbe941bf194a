package com.fennoria.shared_core.util

import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.AutoUpdaterFetchResult
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException

/**
 * The auto updater's fetch results as a JSON array text (saved for notifications and event logs).
 */
object TabAutoUpdaterUtil {

    fun fetchResultsToJsonArray(fetchResults: List<AutoUpdaterFetchResult>): JSONArray {
        val jsonArray = JSONArray()
        fetchResults.forEach { jsonArray.put(it.toJson()) }
        return jsonArray
    }

    fun errorResultsToJsonArray(errorResults: List<AutoUpdaterErrorResult>): JSONArray {
        val jsonArray = JSONArray()
        errorResults.forEach { jsonArray.put(it.toJson()) }
        return jsonArray
    }

    /**
     * Text that is not a JSON array gives an empty list; an element that cannot be read is
     * skipped.
     */
    fun jsonArrayTextToFetchResults(jsonArrayText: String): List<AutoUpdaterFetchResult> {
        val jsonArray = try {
            JSONArray(jsonArrayText)
        } catch (e: JSONException) {
            MyLog.ee(e)
            return listOf()
        }
        return (0 until jsonArray.length()).mapNotNull { i ->
            jsonArray.optJSONObject(i)?.let { AutoUpdaterFetchResult.fromJson(it) }
        }
    }
}
