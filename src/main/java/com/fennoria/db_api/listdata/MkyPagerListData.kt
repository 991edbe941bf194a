/*
 * Wraps a Misskey paging cursor as MKY_PAGER list data and round-trips it through a JSON string
 * stored in a tab record. getRecordData writes the DataId and cursor fields, and loadRecordData
 * rebuilds the object from a record, turning blank values back into nulls.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain_fediverse.MkyPager
import jp.quasatro.util.MyLog
import org.json.JSONException
import org.json.JSONObject

class MkyPagerListData(
    val pager: MkyPager,
    private val pagerDataId: DataId, // NOTE: 保持しておく
) : ListData(Type.MKY_PAGER, pagerDataId) {

    override fun toString(): String {
        return "MkyPagerListData($pager)"
    }

    /**
     * レコードデータを作成する
     */
    fun getRecordData(): String? {

        try {
            val json = JSONObject()
            json.put("original_pager_did", pagerDataId.did)
            // Null cursor ids are written as empty strings because loadRecordData maps empty back
            // to null; for example untilId=null saves as "" and reloads as null.
            json.put("untilId", pager.untilId ?: "")
            json.put("sinceId", pager.sinceId ?: "")
            json.put("limit", pager.limit)
            return json.toString()
        } catch (e: JSONException) {
            MyLog.ee(e)
        }

        return null
    }

    companion object {
        fun loadRecordData(record: TabRecord?): MkyPagerListData? {
            record ?: return null
            val recordData = record.data ?: return null

            try {
                val json = JSONObject(recordData)
                val untilId = json.optString("untilId").takeIf { it.isNotEmpty() }
                val sinceId = json.optString("sinceId").takeIf { it.isNotEmpty() }
                val originalPagerDataId = json.optString("original_pager_did").takeIf { it.isNotEmpty() }
                // A missing limit reloads as -1, and a missing or empty original_pager_did becomes
                // DataId("-1") below.
                val limit = json.optLong("limit", -1L)

                return MkyPagerListData(
                    pager = MkyPager(limit = limit, sinceId = sinceId, untilId = untilId),
                    pagerDataId = DataId(originalPagerDataId ?: "-1"),
                ).also {
                    it.recordId = record.rid
                }
            } catch (e: JSONException) {
                // On a JSON error the exception is logged and null is returned, as for a null
                // record or null data.
                MyLog.ee(e)
            }

            return null
        }
    }
}
