/*
 * Holds a misskey4j note as a list entry keyed by DataId. The note itself lives in DBCache's note
 * cache, and the note getter reads that cache before falling back to RawDataRepository. recordData
 * and parseDidFromRecordData carry the id to and from a TabRecord's JSON data.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.model.DataId
import com.fennoria.db_api.model.TabRecord
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import misskey4j.entity.Note
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MkyNoteListData constructor(
        id: DataId,
        note: Note?
) : ListData(Type.MKY_NOTE, id), KoinComponent {

    /**
     * Passes null so init skips the cache put, then puts here itself, so it runs exactly once per instance.
     */
    constructor(note: Note) : this(DataId(note.id), null) {
        DBCache.sMkyNoteCache.put(id, note)
    }

    init {
        if (note != null) {
            DBCache.sMkyNoteCache.put(this.id, note)
        }
    }

    private val logger: MyLogger by lazy { MyLogger("[MkyNoteListData]: ") }

    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * Mutable flag that defaults to false. Within this class it appears only in toString.
     */
    var pinnedNote = false

    /**
     * Returns the cached note if present, otherwise the repository's copy, which is not written
     * back to the cache. Returns null when neither has it.
     */
    val note: Note?
        get() {
            var f = DBCache.sMkyNoteCache.get(id)
            if (f != null) {
                return f
            }
            logger.dd("load from db[$id], caller: " + MyLog.getCallerMethodName())
            f = rawDataRepository.loadMkyNote(id) ?: return null
            return f
        }

    val recordData: String?
        get() {
            return try {
                JSONObject().apply {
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
            // A null tp, null data or unparseable JSON all end at the final return null. An empty
            // or absent original_did still returns DataId("-1").
            tp?.data?.let {recordData ->
                try {
                    val json = JSONObject(recordData)
                    val originalDidString = json.optString(ORIGINAL_DID_IDENTIFIER).takeIf { it.isNotEmpty() }
                    return DataId(originalDidString?:"-1")
                } catch (e: JSONException) {
                    MyLog.ee(e)
                }
            }
            return null
        }
    }

    override fun toString(): String {
        // On a cache miss, reading note here can cause a repository load and a debug log line.
        return "MkyNoteListData(pinnedNote=$pinnedNote, note=$note)"
    }
}
