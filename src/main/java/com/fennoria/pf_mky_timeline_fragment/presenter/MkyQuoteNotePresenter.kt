/*
 * Opens the note compose screen to quote a note. For a renote, the renoted note is the one quoted.
 * After launching, it cancels the fragment's current task.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.db_api.DBCache
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import misskey4j.entity.Note

class MkyQuoteNotePresenter(private val fragment: TimelineFragment) {
    fun startQuoteNote(note: Note) {
        val targetNote = note.getRenotedNoteOrNote()
        DBCache.sMkyNoteCache.f(targetNote.id, targetNote)

        val intent = fragment.activityProvider.createNoteComposeActivityIntent(fragment.activity, fragment.tabAccountIdWIN)
        // The same id is sent as both reply target and quote target.
        intent.putExtra("IN_REPLY_TO_STATUS_ID", targetNote.id)
        intent.putExtra("QUOTE_ID", targetNote.id)
        // Starts from an empty body with the cursor at position 0.
        intent.putExtra("BODY", "")
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        fragment.tweetReplyLauncher.a(intent)
        fragment.doCancelTask()
    }
}
