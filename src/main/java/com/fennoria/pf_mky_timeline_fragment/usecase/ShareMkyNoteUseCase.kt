/*
 * Builds a plain-text share message from a Misskey note: the author, the text and the note's URI.
 * It sends the message through an ACTION_SEND intent started from the timeline fragment.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import android.content.Intent
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import misskey4j.entity.Note

internal class ShareMkyNoteUseCase(private val f: TimelineFragment) {
    fun share(note: Note?) {
        if (note == null) {
            return
        }

        // A null note, or a note with no user, returns silently and shares nothing.
        val user = note.user ?: return
        var message = ""
        message += "@" + user.getScreenNameWithHost() + "(" + user.getDisplayName() + ")"

        // Only the author part is logged, before the text and URI are added.
        MyLog.dd("共有 [$message]")
        message += "\n"
        // Layout: "@" + screen name with host + "(" + display name + ")", a newline, the text and
        // a newline when there is text, then the URI.
        note.text?.let { message += it + "\n" }

        // URLを付加
        message += note.actualUri(f.tabAccountIdWIN.instanceName)

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            message
        )
        f.startActivity(sendIntent)
    }
}
