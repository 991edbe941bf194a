/*
 * Stores a pagination token as a TW_TOKEN_PAGER row and converts it to and from the JSON string
 * kept in a tab record's data column; recordData writes the same next_token key that
 * loadRecordData reads back.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import jp.quasatro.util.MyLog
import org.json.JSONException
import org.json.JSONObject
import twitter4j.PaginationToken

data class TokenPagingListData(val nextToken: PaginationToken, val did: Long) : ListData(Type.TW_TOKEN_PAGER, DataId(did)) {
    companion object {
        fun loadRecordData(record: TabRecord?): TokenPagingListData? {
            if (record == null) return null
            val recordData = record.data ?: return null
            try {
                val json = JSONObject(recordData)
                // A record without next_token yields a token with an empty value rather than
                // failing.
                val nextToken = PaginationToken(json.optString("next_token", ""))
                    return TokenPagingListData(nextToken, record.didAsLong).also {
                        it.recordId = record.rid
                    }
            } catch (e: JSONException) {
                MyLog.e(e)
            }
            return null
        }
    }

    val recordData: String? get() {
        try {
            val json = JSONObject()
            json.put("next_token", nextToken.value)
            return json.toString()
        } catch (e: JSONException) {
            MyLog.e(e)
        }
        return null
    }
}
