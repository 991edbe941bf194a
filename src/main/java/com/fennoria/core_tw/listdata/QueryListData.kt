/*
 * Wraps a twitter4j Query as list data for the next search request. getRecordData nests
 * query.toJson() under the key query_object. loadRecordData reverses this with createQueryFromJson
 * and tags the result with the record's rid. JSON errors while building or parsing are logged and
 * give null.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord

import jp.quasatro.util.MyLog

import org.json.JSONException
import org.json.JSONObject

import twitter4j.Query
import twitter4j.createQueryFromJson
import twitter4j.toJson

/**
 * DataId is maxId minus one, or -1 when maxId is -1; for example, maxId 200 gives DataId(199).
 */
class QueryListData(val query: Query) : ListData(Type.TW_SEARCH_NEXT_QUERY, if (query.maxId == -1L) DataId(-1L) else DataId(query.maxId - 1)) {

    fun getRecordData(): String? {
        val recordJson: JSONObject
        try {
            recordJson = JSONObject()
            recordJson.put("query_object", query.toJson())
        } catch (e: JSONException) {
            MyLog.e(e)
            return null
        }

        return recordJson.toString()
    }

    override fun toString(): String {
        return "QueryListData{" +
                "query=" + query +
                '}'
    }

    companion object {
        fun loadRecordData(record: TabRecord?): QueryListData? {
            record ?: return null

            val recordData = record.data
            try {
                if (recordData != null) {
                    val recordJson = JSONObject(recordData)
                    // JSON that lacks a query_object object returns null without logging anything.
                    val jsonQuery = recordJson.optJSONObject("query_object") ?: return null
                    val query = createQueryFromJson(jsonQuery)
                    return QueryListData(query).also {
                        it.recordId = record.rid
                    }
                }
            } catch (e: JSONException) {
                MyLog.e(e)
            }

            return null
        }
    }
}
