/*
 * Converts a Bluesky paging state (limit and cursor) between a list entry and the JSON string kept
 * in a tab record. When there is no cursor, the entry gets the id -1.
 */
package com.fennoria.core_bsky

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain_bsky.BsPager
import jp.quasatro.util.MyLog
import org.json.JSONException
import org.json.JSONObject

class BsPagerListData(val pager: BsPager) :
    ListData(
        Type.BS_PAGER,
        pager.cursor?.let { DataId(it) } ?: DataId(-1L),
    ) {

    companion object {
        /**
         * Returns null when the record or its data is null, or when the JSON does not parse. A
         * missing limit becomes -1, and an empty or missing cursor becomes null; for example,
         * {"limit":50} gives BsPager(50, null).
         */
        fun loadRecordData(record: TabRecord?): BsPagerListData? {
            val data = record?.data
            if (record != null && data != null) {
                try {
                    val json = JSONObject(data)
                    return BsPagerListData(
                        BsPager(
                            json.optInt("limit", -1),
                            json.optString("cursor").let {
                                if (it.length > 0) it else null
                            },
                        ),
                    ).also {
                        it.recordId = record.rid
                    }
                } catch (e: JSONException) {
                    MyLog.e(e)
                }
            }
            return null
        }
    }

    val recordData: String?
        get() {
            val row = pager
            return try {
                val json = JSONObject()
                // In org.json, putting a null cursor removes the key, so loading that data yields
                // a null cursor again.
                json.put("cursor", row.cursor)
                json.put("limit", row.limit)
                json.toString()
            } catch (e: JSONException) {
                MyLog.e(e)
                null
            }
        }

    override fun toString(): String {
        return "BsPagerListData($pager)"
    }
}
