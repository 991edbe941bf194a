/*
 * Fetches one Misskey note over the network and keeps two local copies of it. fetchAsync runs the
 * notes/show request on the IO dispatcher inside Stats.useNetworkConnection and passes the raw
 * response JSON to saveToDatabase. It then parses the Note and puts it into DBCache.sMkyNoteCache
 * under the requested id. A failed database save is only logged, so the caller still gets the
 * note.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.RowType
import com.fennoria.domain.Stats
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MkyNoteDataStore(private val logger: MyLogger) : KoinComponent {
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * A MisskeyException thrown inside the try is logged and rethrown unchanged, so callers such
     * as MkyNoteRepository decide how to treat it.
     */
    suspend fun fetchAsync(noteId: String, win: AccountIdWIN): Note {
        val misskeyInstance = Misskey4jUtil.getMisskeyInstance(win, logger)

        try {
            return withContext(Dispatchers.IO) {
                val response = Stats.useNetworkConnection {
                    misskeyInstance.notes().show(NotesShowRequest.builder().noteId(noteId).build())
                }

                // json
                val json = response.json

                // データベースに保存しておく
                if (saveToDatabase(json, noteId).not()) {
                    logger.ee("DB 保存失敗[$noteId]")
                }

                // extract
                val note = response.get()

                // MkyNoteRepository.getFromLocalCache checks this cache first, so later lookups of
                // the same id do not reach the network.
                DBCache.sMkyNoteCache.put(noteId, note)

                note
            }
        } catch (e: MisskeyException) {
            logger.e(e)
            throw e
        }
    }

    /**
     * Stores the JSON keyed by note id as RowType.MKY_NOTE and returns the repository's success
     * flag. The start time is passed on so the debug log can report how long the save took.
     */
    private fun saveToDatabase(json: String, noteId: String): Boolean {
        val start = System.currentTimeMillis()

        // データベースに保存しておく
        val result: Boolean = rawDataRepository.saveStatusJson(noteId, json, RowType.MKY_NOTE)

        logger.ddWithElapsedTime("saved [$result] elapsed[{elapsed}ms]", start)
        return result
    }
}
