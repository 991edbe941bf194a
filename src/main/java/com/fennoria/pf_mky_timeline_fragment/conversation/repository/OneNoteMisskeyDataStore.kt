/*
 * Fetches one Misskey note by id through the notes/show API on the IO dispatcher and returns the
 * note or the MisskeyException in a Result. A fetched note is stored in DBCache.sMkyNoteCache,
 * which is where the presenter's reply walk looks for notes.
 */
package com.fennoria.pf_mky_timeline_fragment.conversation.repository

import com.fennoria.db_api.DBCache
import com.fennoria.mst_core.MkyUtil
import com.fennoria.pf_mky_timeline_fragment.conversation.MkyConversationTimelineFragment
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesShowRequest
import misskey4j.entity.Note

class OneNoteMisskeyDataStore(
    private val conversationFragment: MkyConversationTimelineFragment,
    val targetNoteId: String
) {
    private val logger = conversationFragment.logger

    data class Result(
        val note: Note?,
        val exception: MisskeyException?
    )

    suspend fun fetchAsync(): Result {
        var exception: MisskeyException? = null
        /**
         * Only MisskeyException is caught and kept in Result; any other exception reaches the
         * caller.
         */
        val misskeyNote = withContext(Dispatchers.IO) {
            try {
                getNote()
            } catch (e: MisskeyException) {
                exception = e
                null
            }
        }
        if (misskeyNote != null) {
            // Caching by the returned note's id lets a later cache walk continue through this
            // note.
            DBCache.sMkyNoteCache.put(misskeyNote.id, misskeyNote)
        }
        return Result(misskeyNote, exception)
    }

    suspend fun getNote(): Note {
        logger.dd("start, target[$targetNoteId]")

        val misskey = Misskey4jUtil.getMisskeyInstance(conversationFragment.tabAccountIdWIN, logger)
        // The request runs inside withProfileRateLimit under a key built from the fragment's
        // paneType and the name getNote.
        val response = conversationFragment.pagerFragmentViewModel.lastMisskeyRequestDelegate.withProfileRateLimit(
            "/mk/${conversationFragment.paneType}",
            "getNote"
        ) {
            misskey.notes().show(NotesShowRequest.builder().noteId(targetNoteId).build()).get()
        }
        if (TkConfig.debugMode.value) {
            MkyUtil.dumpHttp2Info(logger, misskey)
        }
        // A null response throws NullPointerException, and fetchAsync does not catch it.
        return response!!
    }
}
