/*
 * Wraps a ModernPager as list data and round-trips its untilId, sinceId and maxResults through a
 * JSON string kept in a TabRecord. getRecordData serializes those three fields, and loadRecordData
 * parses them back, builds a new pager and copies the record's rid into recordId. On both sides a
 * JSONException is logged and gives null.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.ModernPager

import jp.quasatro.util.MyLog

import org.json.JSONException
import org.json.JSONObject

/**
 * DataId is untilId minus one, or -1 when untilId is -1; for example, untilId 500 gives
 * DataId(499).
 */
class ModernPagingListData(val pager: ModernPager) :
    ListData(Type.TW_MODERN_PAGER, if (pager.untilId == -1L) DataId(-1L) else DataId(pager.untilId - 1)) {


    fun getRecordData(): String? {
        try {
            val recordJson = JSONObject().apply {
                put("untilId", pager.untilId)
                put("sinceId", pager.sinceId)
                put("maxResults", pager.maxResults)
            }
            return recordJson.toString()
        } catch (e: JSONException) {
            MyLog.e(e)
            return null
        }
    }

    override fun toString(): String {
        return "ModernPagingListData(paging=$pager, recordData=${getRecordData()})"
    }

    companion object {
        fun loadRecordData(record: TabRecord?): ModernPagingListData? {
            record ?: return null

            val recordData = record.data
            try {
                // A null record, null data or unparseable JSON all end in null.
                if (recordData != null) {
                    val recordJson = JSONObject(recordData)
                    // Missing keys fall back to -1, so an empty JSON object yields a pager whose
                    // three values are all -1.
                    val untilId = recordJson.optLong("untilId", -1L)
                    val sinceId = recordJson.optLong("sinceId", -1L)
                    val maxResults = recordJson.optInt("maxResults", -1)
                    val newPager = ModernPager(maxResults, sinceId, untilId)
                    return ModernPagingListData(newPager).also {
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
