/*
 * Holds a Misskey user reaction as MKY_USER_REACTION list data that keeps only its DataId and
 * reads the response through a shared cache. Constructing with a non-null response stores it in
 * DBCache. The userReaction getter reads that cache and loads from RawDataRepository on a miss.
 * getRecordData and parseDidFromRecordData turn the id into a record's JSON and back out of it.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import misskey4j.api.response.notes.UsersReactionsResponse
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * ユーザーのリアクションのリストデータ
 */
class MkyUserReactionListData(
    id: DataId,
    response: UsersReactionsResponse?,
) : ListData(Type.MKY_USER_REACTION, id), KoinComponent {

    internal val logger: MyLogger by lazy { MyLogger("[MkyUserReactionListData]: ") }

    /**
     * Resolved lazily by Koin on first use, with this instance's logger passed as the injection
     * parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    init {
        if (response != null) {
            // ↑実体あり
            DBCache.sMkyUserReactionCache.put(this.id, response)
        }
    }

    constructor(userReaction: UsersReactionsResponse) : this(DataId(userReaction.id), userReaction)

    val userReaction: UsersReactionsResponse?
        get() = DBCache.sMkyUserReactionCache[id]
            ?: run {
                logger.dd("load from db[$id], caller: ${MyLog.callerMethodName}")
                rawDataRepository.loadMkyUserReaction(id)
            }

    override fun toString(): String {
        return "MkyUserReactionListData()"
    }

    fun getRecordData(): String? {
        try {
            val json = JSONObject()
            json.put("original_did", id)
            return json.toString()
        } catch (e: JSONException) {
            MyLog.ee(e)
        }

        return null
    }

    companion object {
        fun parseDidFromRecordData(record: TabRecord?): DataId? {
            record ?: return null
            val recordData = record.data ?: return null

            try {
                val json = JSONObject(recordData)
                val id = json.optString("original_did")
                // A missing or empty original_did yields DataId("-1") rather than null; null is
                // returned only for a null record, null data or malformed JSON.
                return DataId(if (id.isEmpty()) "-1" else id)
            } catch (e: JSONException) {
                MyLog.ee(e)
            }

            return null
        }
    }
}
