/*
 * Opens the note compose screen to quote a Misskey note. startQuoteNote resolves a renote to its
 * original note. It caches that note so the compose screen can look it up by id. It then launches
 * the compose intent with that id as both the reply and the quote target, and finally calls
 * doCancelTask.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.Intent
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getRenotedNoteOrNote
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import misskey4j.entity.Note

internal class MkyQuoteNotePresenter(
    private val f: LegacyTimelineFragment,
    private val inChannel: Boolean) {

    fun startQuoteNote(note: Note) {
        // renote の場合はリノート元のノートを引用する
        val targetNote = note.getRenotedNoteOrNote()

        // 編集画面で参照できるようにノートをキャッシュに保存しておく
        FediverseDBCache.sMkyNoteCache.put(targetNote.id, targetNote)

        val intent = f.activityProvider.createNoteComposeActivityIntent(
                f.activity,
                f.tabAccountIdWIN
        )
        intent.putExtra("IN_REPLY_TO_STATUS_ID", targetNote.id)

        intent.putExtra("QUOTE_ID", targetNote.id)
        if (inChannel) {
            // Channel data comes from the note as passed, not from targetNote. The extras are
            // added only when channelId is non-null, and the channel name may still be null.
            note.channelId?.let { channelId ->
                intent.putExtra("CHANNEL_ID", channelId)
                intent.putExtra("CHANNEL_NAME", note.channel?.name)
            }
        }

        // カーソル初期位置
        intent.putExtra("BODY", "")
        // With an empty body, a 0–0 range places the cursor at the start with no selection.
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)

        f.tweetReplyLauncher.launch(intent)

        f.doCancelTask()
    }
}
