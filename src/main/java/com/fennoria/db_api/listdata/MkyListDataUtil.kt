/*
 * Reads the original_did field from a record's JSON text and wraps it in a DataId.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId
import jp.quasatro.util.MyLog
import org.json.JSONException
import org.json.JSONObject

object MkyListDataUtil {
    fun getMisskeyRealDidFromRecordData(dataText: String?): DataId? {
        if (dataText == null) return null
        return try {
            // A missing or empty field becomes "-1", so valid JSON always yields a DataId.
            val originalDid = JSONObject(dataText).optString("original_did").let {
                if (it.isNotEmpty()) {
                    it
                } else {
                    null
                }
            } ?: "-1"
            DataId(originalDid)
        } catch (e: JSONException) {
            MyLog.ee(e)
            null
        }
    }
}
