/*
 * Resolves a Misskey note by id, trying the cheapest source first. getFromLocalCache checks the
 * in-memory DBCache.sMkyNoteCache, then the row loaded through RawDataRepository.loadMkyNote. Only
 * when both miss does getAsync ask a new MkyNoteDataStore to fetch from the server, and that fetch
 * fills both stores.
 */
package com.fennoria.core.repository

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyException
import misskey4j.entity.Note
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MkyNoteRepository(private val logger: MyLogger) : KoinComponent {
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    suspend fun getAsync(noteId: String, win: AccountIdWIN): Note? {
        // まずはローカルデータからの取得をトライ

        // DBCache
        val note = getFromLocalCache(noteId)
        if (note != null) {
            return note
        }

        // A MisskeyException from the fetch becomes null, the same result as an unknown note. Any
        // other exception still propagates.
        return try {
            val fetchedNote = MkyNoteDataStore(logger).fetchAsync(noteId, win)
            logger.dd("fetch from API")
            fetchedNote
        } catch (e: MisskeyException) {
            // TODO: 存在しない場合のエラーをどう返すかは要検討
            null
        }
    }

    private fun getFromLocalCache(noteId: String): Note? {
        val ls: String

        // DBCache
        val cachedItem = DBCache.sMkyNoteCache.get(noteId)
        if (cachedItem != null) {
            ls = "found on DBCache ["
            logger.dd(ls + noteId + "]")
            return cachedItem
        }

        // RawDataRepository
        val mkyNote = rawDataRepository.loadMkyNote(noteId)
        if (mkyNote != null) {
            ls = "found on DB ["
            logger.dd(ls + noteId + "]")
            return mkyNote
        }

        return null
    }
}
