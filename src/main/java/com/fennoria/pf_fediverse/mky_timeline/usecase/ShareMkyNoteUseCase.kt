/*
 * Builds plain text for a Misskey note and passes it to other apps through an ACTION_SEND intent.
 * share reads the configured SharePattern and calls makeShareText. Nothing is sent when the note
 * is null, or when the pattern is Full and the note has no user.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import android.content.Intent
import com.fennoria.domain.SharePattern
import com.fennoria.domain_fediverse.actualUri
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.TPConfig
import misskey4j.entity.Note

class ShareMkyNoteUseCase(
        private val f: LegacyTimelineFragment
) {
    private val logger = f.logger

    private fun makeShareText(note: Note?, pattern: SharePattern): String? {
        note ?: return null

        val sb = StringBuilder()

        if (pattern == SharePattern.Full) {
            val user = note.user ?: return null
            sb.append("@").append(user.getScreenNameWithHost() + "(" + user.getDisplayName() + ")\n")
        }

        // The body line is skipped when the note has no text.
        note.text?.let { sb.append(it).append("\n") }

        // The URI always ends the text and is resolved against the tab account's instance name.
        sb.append(note.actualUri(f.tabAccountIdWIN.instanceName))

        return sb.toString()
    }

    fun share(note: Note?) {
        val text = makeShareText(note, TPConfig.sharePattern) ?: return
        logger.dd { "共有 [$text]" }

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        f.startActivity(intent)
    }
}
