/*
 * Wraps a twitter4j Paging as list data so that a saved position can be written out and read back.
 * getRecordData writes maxId, sinceId, count, page and cursor into a JSON string. loadRecordData
 * reads that string from a TabRecord, sets only the fields that hold usable values on a new
 * Paging, and copies the record's rid into recordId. A JSONException is logged and turns into
 * null.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord

import jp.quasatro.util.MyLog

import org.json.JSONException
import org.json.JSONObject

import twitter4j.Paging
import twitter4j.cursor

/**
 * DataId is maxId minus one unless maxId is -1, in which case it is -1; for example, maxId 1000
 * gives DataId(999).
 */
class PagingListData(val paging: Paging) :
        ListData(Type.TW_PAGER, if (paging.maxId == -1L) DataId(-1L) else DataId(paging.maxId - 1)) {

    fun getRecordData(): String? {
        val recordJson: JSONObject
        try {
            recordJson = JSONObject()
            recordJson.put("maxId", paging.maxId)
            recordJson.put("sinceId", paging.sinceId)
            recordJson.put("count", paging.count)
            recordJson.put("page", paging.page)
            recordJson.put("cursor", paging.cursor)
        } catch (e: JSONException) {
            MyLog.e(e)
            return null
        }

        return recordJson.toString()
    }

    override fun toString(): String {
        return "PagingListData{" +
                "paging=" + paging +
                '}'
    }

    companion object {
        fun loadRecordData(record: TabRecord?): PagingListData? {
            record ?: return null

            val recordData = record.data
            try {
                if (recordData != null) {
                    val recordJson = JSONObject(recordData)
                    val paging = Paging()
                    var work: Long
                    work = recordJson.optLong("maxId", -1L)
                    // Negative or absent values are skipped, so the field keeps whatever new
                    // Paging() gave it instead of taking the -1 fallback; the same check guards
                    // sinceId, count and page.
                    if (work >= 0L) {
                        paging.maxId = work
                    }
                    work = recordJson.optLong("sinceId", -1L)
                    if (work >= 0L) {
                        paging.sinceId = work
                    }
                    var smallWork: Int
                    smallWork = recordJson.optInt("count", -1)
                    if (smallWork >= 0) {
                        paging.count = smallWork
                    }
                    smallWork = recordJson.optInt("page", -1)
                    if (smallWork >= 0) {
                        paging.page = smallWork
                    }
                    // An absent or empty cursor string leaves paging.cursor as it is.
                    val sc = recordJson.optString("cursor", "")
                    if (sc.isNotEmpty()) {
                        paging.cursor = sc
                    }
                    // The rid is copied so the rebuilt object still refers to the record it was
                    // read from.
                    return PagingListData(paging).also {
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
