/*
 * Represents a paging marker row holding the next cursor string, which serves as both its DataId
 * and its key. getRecordData stores the cursor as JSON under "next", and loadRecordData reverses
 * this from a TabRecord, also restoring its record id.
 */
package com.fennoria.core_taittsuu.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord

import jp.quasatro.util.MyLog

import org.json.JSONException
import org.json.JSONObject

class TaiPagerListData(
    val next: String
) : ListData(Type.TAI_PAGER, DataId(next)) {

    override val key: String
        get() = "TaiPagerListData:$next"

    /**
     * Returns null only if building the JSON throws; for example, next "abc" gives {"next":"abc"}.
     */
    fun getRecordData(): String? {
        return try {
            JSONObject().apply {
                put("next", next)
            }.toString()
        } catch (e: JSONException) {
            MyLog.e(e)
            null
        }
    }

    override fun toString(): String {
        return "TaiPagerListData($next)"
    }

    companion object {
        fun loadRecordData(record: TabRecord?): TaiPagerListData? {
            // A missing record or missing record data yields null without any parsing.
            if (record?.data == null) return null
            return try {
                val jsonObject = JSONObject(record.data!!)
                // An absent or empty "next" falls back to an empty cursor, so a pager is still
                // returned.
                val next = jsonObject.optString("next").takeIf { it.isNotEmpty() }
                val listData = TaiPagerListData(next ?: "")
                listData.recordId = record.rid
                listData
            } catch (e: JSONException) {
                MyLog.e(e)
                null
            }
        }
    }
}
