/*
 * Wraps a misskey4j notification as a list entry keyed by DataId, storing the notification in
 * DBCache's notification cache instead of a field. Either constructor puts a non-null notification
 * into that cache, and the notification getter reads the cache and falls back to RawDataRepository
 * on a miss. recordData writes the id as JSON for a TabRecord, and parseDidFromRecordData recovers
 * it.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import misskey4j.entity.Notification
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MkyNotificationListData constructor(
        id: DataId,
        notification: Notification?
): ListData(Type.MKY_NOTIFICATION, id), KoinComponent {

    /**
     * Passes null so init skips the cache put, then puts here itself, so it runs exactly once per instance.
     */
    constructor(notification: Notification): this(DataId(notification.id), null) {
        DBCache.sMkyNotificationCache.put(id, notification)
    }

    init {
        if (notification != null) {
            DBCache.sMkyNotificationCache.put(this.id, notification)
        }
    }

    private val logger: MyLogger by lazy { MyLogger("[MkyNotificationListData]: ") }

    /**
     * Koin injects this lazily, with the class logger as the parameter. In this class it is first
     * resolved only when a cache miss needs it.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    val notification: Notification?
        get() {
            var f = DBCache.sMkyNotificationCache.get(id)
            if (f != null) {
                return f
            }
            logger.dd("load from db[$id], caller: " + MyLog.getCallerMethodName())
            f = rawDataRepository.loadMkyNotification(id) ?: return null
            return f
        }

    val recordData: String?
        get() {
            return try {
                JSONObject().apply {
                    // The key holds only the id; the notification itself is not serialised.
                    put(ORIGINAL_DID_IDENTIFIER, id)
                }.toString()
            } catch (e: JSONException) {
                MyLog.ee(e)
                null
            }
        }

    companion object {
        private const val ORIGINAL_DID_IDENTIFIER = "original_did"

        fun parseDidFromRecordData(tp: TabRecord?): DataId? {
            tp?.data?.let {recordData ->
                try {
                    val json = JSONObject(recordData)
                    val originalDidString = json.optString(ORIGINAL_DID_IDENTIFIER).takeIf { it.isNotEmpty() }
                    // optString returns an empty string for a missing key, which takeIf turns into
                    // null, so the fallback DataId("-1") is used. A record {"original_did":"n1"}
                    // yields DataId("n1").
                    return DataId(originalDidString?:"-1")
                } catch (e: JSONException) {
                    MyLog.ee(e)
                }
            }
            return null
        }
    }

    override fun toString(): String {
        return "MkyNotificationListData(id=${notification?.id})"
    }
}
