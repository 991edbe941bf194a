/*
 * Represents a misskey4j favorite response as a list entry keyed by DataId. The response is kept
 * in DBCache's shared favorite cache, not in a field. Building the entry with a response stores it
 * in that cache, and reading favorite checks the cache first, then falls back to
 * RawDataRepository. recordData writes the id into a small JSON string for a TabRecord, and
 * parseDidFromRecordData reads it back from one.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import misskey4j.api.response.i.IFavoritesResponse
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MkyFavoriteListData constructor(
        id: DataId,
        favorite: IFavoritesResponse?
): ListData(Type.MKY_FAVORITE, id), KoinComponent {

    /**
     * Passes null so init skips the cache put, then puts here itself, so it runs exactly once per instance.
     */
    constructor(favorite: IFavoritesResponse): this(DataId(favorite.id), null) {
        DBCache.sMkyFavoriteCache.put(id, favorite)
    }

    init {
        // Only a non-null favorite goes into the cache. With null, the getter falls back to the database.
        if (favorite != null) {
            DBCache.sMkyFavoriteCache.put(this.id, favorite)
        }
    }

    private val logger: MyLogger by lazy { MyLogger("[MkyFavoriteListData]: ") }

    /**
     * Koin resolves this on first access and passes this instance's logger as the injection
     * parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    val favorite: IFavoritesResponse?
        get() {
            // A cache hit returns at once. On a miss, the value loaded from the repository is
            // returned without being stored back into the cache.
            var f = DBCache.sMkyFavoriteCache.get(id)
            if (f != null) {
                return f
            }
            logger.dd("load from db[$id], caller: " + MyLog.getCallerMethodName())
            f = rawDataRepository.loadMkyFavorite(id) ?: return null
            return f
        }

    val recordData: String?
        get() {
            try {
                val json = JSONObject()
                // Only the id is written, under the same key that parseDidFromRecordData reads.
                json.put(ORIGINAL_DID_IDENTIFIER, id)
                return json.toString()
            } catch (e: JSONException) {
                MyLog.ee(e)
            }

            return null
        }

    override fun toString(): String {
        return "MkyFavoriteListData()"
    }

    companion object {
        private const val ORIGINAL_DID_IDENTIFIER = "original_did"

        /**
         * Returns null when the record or its data is null, or when the JSON cannot be parsed. A
         * missing or empty key still gives DataId("-1"). For example, {"original_did":"abc"}
         * yields DataId("abc") and {} yields DataId("-1").
         */
        fun parseDidFromRecordData(tp: TabRecord?): DataId? {
            if (tp != null) {
                val recordData = tp.data
                if (recordData != null) {
                    try {
                        val json = JSONObject(recordData)
                        val originalDidString = json.optString(ORIGINAL_DID_IDENTIFIER).takeIf { it.isNotEmpty() }
                        return DataId(originalDidString?:"-1")
                    } catch (e: JSONException) {
                        MyLog.ee(e)
                    }

                }
            }
            return null
        }
    }
}
