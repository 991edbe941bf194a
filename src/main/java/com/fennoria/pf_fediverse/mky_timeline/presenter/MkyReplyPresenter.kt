/*
 * Opens the note compose screen as a reply to a Misskey note. A renote is first resolved to the
 * note it wraps, and that note is cached by id, since the intent carries only its id and
 * visibility. The body is pre-filled with a mention unless the given user is the tab's own
 * account. The screen is then started through the fragment's reply launcher.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Intent
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import misskey4j.entity.Note
import misskey4j.entity.User

class MkyReplyPresenter(private val f: LegacyTimelineFragment) {

    fun replyAll(note: Note?, user: User?) {
        if (note == null) return
        user ?: return

        val renotedNoteOrNote = note.getRenotedNoteOrNote()
        // The user's id is compared with the tab account's raw id, and when they match the body
        // stays empty, so you never mention yourself.
        val isSelf = user.id == f.tabAccountIdWIN.accountId.rawValue
        var replyText = ""
        if (!isSelf) {
            val screenName = user.getScreenNameWithHost()
            replyText = "@$screenName "
        }
        // Cursor start and end both equal the body length, so nothing is selected. For example, a
        // 5-character screen name gives the 7-character body "@xxxxx ", and both cursor extras are
        // 7.
        val selectionStart = replyText.length
        FediverseDBCache.sMkyNoteCache.put(renotedNoteOrNote.id, renotedNoteOrNote)
        val intent: Intent = f.activityProvider.createNoteComposeActivityIntent(
            f.activity,
            f.tabAccountIdWIN
        )
        intent.putExtra("IN_REPLY_TO_STATUS_ID", renotedNoteOrNote.id)
        intent.putExtra("VISIBILITY", renotedNoteOrNote.visibility)
        intent.putExtra("BODY", replyText)
        intent.putExtra("INIT_CURSOR_START", selectionStart)
        intent.putExtra("INIT_CURSOR_END", replyText.length)
        f.tweetReplyLauncher.launch(intent)
        f.doCancelTask()
    }
}
