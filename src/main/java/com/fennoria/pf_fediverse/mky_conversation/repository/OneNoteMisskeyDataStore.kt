/*
 * Fetches a single Misskey note by id on the IO dispatcher and wraps the outcome in a Result. On
 * success it stores the note in the shared note cache that the reply walk reads. getNote does the
 * rate-limited request and throws on failure. fetchAsync turns only a MisskeyException into a
 * Result with a null note.
 */
package com.fennoria.pf_fediverse.mky_conversation.repository

import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_fediverse.mky_conversation.MkyConversationTimelineFragment
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.entity.Note

/**
 * 単一のノートを取得するデータストア
 */
class OneNoteMisskeyDataStore(private val fragment: MkyConversationTimelineFragment, val targetNoteId: String) {
    private val logger = fragment.logger

    /**
     * On success note is set and exception is null. After a MisskeyException, note is null and
     * exception is set.
     */
    data class Result(val note: Note?, val exception: MisskeyException?)

    suspend fun fetchAsync(): Result {
        var mkyException: MisskeyException? = null
        val note = withContext(Dispatchers.IO) {
            try {
                getNote()
            } catch (e: MisskeyException) {
                mkyException = e
                null
            }
        }
        note?.let {
            // キャッシュへの登録
            FediverseDBCache.sMkyNoteCache.put(it.id, it)
        }
        return Result(note, mkyException)
    }


    suspend fun getNote(): Note {
        logger.dd("start, target[$targetNoteId]")

        val misskey = Misskey4jUtil.getMisskeyInstance(fragment.tabAccountIdWIN, logger)

        // スロットリングのチェック
        fragment.pagerFragmentViewModel.lastMisskeyRequestDelegate
            .withProfileRateLimit("/mk/${fragment.paneType}", "getNote") {
                // note を取得する
                val request = NotesShowRequest.builder().noteId(targetNoteId).build()
                misskey.notes().show(request).get()
            }.also {
                if (TkConfig.debugMode) {
                    MkyUtil.dumpHttp2Info(logger, misskey)
                }
            }.also {
                // Non-null assertion: a null result raises NullPointerException, which fetchAsync
                // does not catch.
                return it!!
            }
    }
}
