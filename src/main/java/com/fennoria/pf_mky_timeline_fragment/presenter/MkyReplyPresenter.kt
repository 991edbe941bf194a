/*
 * Opens the note compose screen to reply to a note, resolving a renote to its renoted note. The
 * body is prefilled with a mention of the given user unless that user is the tab's own account.
 * The reply keeps the target note's visibility.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.db_api.DBCache
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import misskey4j.entity.Note
import misskey4j.entity.User

class MkyReplyPresenter(private val fragment: TimelineFragment) {
    // 全員に返信
    fun replyAll(note: Note?, user: User?) {
        // A null note or user opens nothing.
        note ?: return
        user ?: return
        val targetNote = note.getRenotedNoteOrNote()

        var body = ""
        // Compares the user's id with the tab account's id; replying to yourself adds no mention.
        val isSameUser = user.id == fragment.tabAccountIdWIN.accountId.value
        if (!isSameUser) {
            body = "@${user.getScreenNameWithHost()} "
        }
        // Start and end are both the body length, so the cursor sits after the mention with
        // nothing selected, or at 0 for an empty body.
        val initCursorPos = body.length
        DBCache.sMkyNoteCache.f(targetNote.id, targetNote)
        val intent = fragment.activityProvider.createNoteComposeActivityIntent(fragment.activity, fragment.tabAccountIdWIN)
        intent.putExtra("IN_REPLY_TO_STATUS_ID", targetNote.id)
        // Copies the target note's visibility so the reply is composed with it.
        intent.putExtra("VISIBILITY", targetNote.visibility)
        intent.putExtra("BODY", body)
        intent.putExtra("INIT_CURSOR_START", initCursorPos)
        intent.putExtra("INIT_CURSOR_END", body.length)
        fragment.tweetReplyLauncher.a(intent)
        fragment.doCancelTask()
    }
}
