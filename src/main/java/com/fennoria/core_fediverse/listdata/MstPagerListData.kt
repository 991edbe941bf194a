package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain_fediverse.MstPager
import jp.quasatro.util.MyLog
import mastodon4j.api.Range
import org.json.JSONException
import org.json.JSONObject

/**
 * A Mastodon gap/next-page row. As with Twitter's pager, a set maxId places the row just below
 * that id (DataId(maxId - 1)); without maxId the id is -1.
 */
class MstPagerListData(val pager: MstPager) :
    ListData(Type.MST_PAGER, pager.range.maxId?.let { DataId(it - 1) } ?: DataId(-1L)) {

    /**
     * Unset range values are left out; loadRecordData reads back the same keys.
     */
    fun getRecordData(): String? {
        return try {
            val range = pager.range
            JSONObject().apply {
                range.maxId?.let { put("maxId", it) }
                range.sinceId?.let { put("sinceId", it) }
                range.limit?.let { put("limit", it) }
                range.minId?.let { put("minId", it) }
            }.toString()
        } catch (e: JSONException) {
            MyLog.ee(e)
            null
        }
    }

    override fun toString(): String {
        val range = pager.range
        return "MstPagerListData(maxId=${range.maxId}, sinceId=${range.sinceId}, limit=${range.limit}, minId=${range.minId})"
    }

    companion object {
        /**
         * Null for a null record, null data or unparsable JSON (logged).
         */
        fun loadRecordData(record: TabRecord?): MstPagerListData? {
            record ?: return null
            val recordData = record.data ?: return null

            try {
                val json = JSONObject(recordData)
                val range = Range(
                    maxId = if (json.has("maxId")) json.getLong("maxId") else null,
                    sinceId = json.optString("sinceId").takeIf { it.isNotEmpty() },
                    limit = if (json.has("limit")) json.getInt("limit") else null,
                    minId = json.optString("minId").takeIf { it.isNotEmpty() },
                )
                return MstPagerListData(MstPager(range)).also {
                    it.recordId = record.rid
                }
            } catch (e: JSONException) {
                MyLog.ee(e)
            }
            return null
        }
    }
}
