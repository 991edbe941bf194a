/*
 * Deletes a Misskey note on the server and reopens it in the compose screen so it can be posted
 * again as an edit, with all state read from the hosting fragment f. deleteAndEdit is the entry
 * point: it picks the note to edit, caches its reply target and rejects notes with polls. It then
 * chains confirmation dialogs before calling deleteAndEditIn, which deletes the note behind a
 * progress dialog. Only after a successful delete, or a "no such note" answer, is the note removed
 * from the local database and list; startEditActivity then fills the compose intent from the note.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.common.R as CommonR
import com.fennoria.core.repository.MkyNoteRepository
import com.fennoria.core_fediverse.util.MkyCoroutineRunnerWithProgressDialog
import com.fennoria.core_fediverse.util.getNoSuchNote
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.hasQuote
import com.fennoria.domain_fediverse.renotedNoteOrNote
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import kotlinx.coroutines.launch
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesDeleteRequest
import misskey4j.entity.Note
import java.util.concurrent.CancellationException

class MkyEditNotePresenter(
    val f: LegacyTimelineFragment,
) {
    private val logger = f.logger

    /**
     * Runs onConfirm only from the positive button; the cancel button just closes the dialog.
     */
    fun confirmDeleteAndEdit(onConfirm: () -> Unit) {
        val dialogBuilder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setAppTitleWithIcon()
        dialogBuilder.setMessage(R.string.delete_and_edit_warning)
        dialogBuilder.setPositiveButton(R.string.menu_delete_and_edit) {
            onConfirm()
        }
        dialogBuilder.setNegativeButton(CommonR.string.common_cancel)
        dialogBuilder.show()
    }

    /**
     * Shows an error message with a single OK button, so the user must acknowledge the failure
     * before onConfirm continues the flow.
     */
    private fun confirmDeleteErrorAndEdit(messageId: Int, onConfirm: () -> Unit) {
        val dialogBuilder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setAppTitleWithIcon()
        dialogBuilder.setMessage(messageId)
        dialogBuilder.setPositiveButton(CommonR.string.common_ok) {
            onConfirm()
        }
        dialogBuilder.show()
    }

    fun confirmEditNoteWithMedia(onConfirm: () -> Unit) {
        val dialogBuilder = f.requireContext().createIconAlertDialogBuilderFromIconProvider()
        dialogBuilder.setAppTitleWithIcon()
        dialogBuilder.setMessage(R.string.edit_file_attached_toot_warning)
        dialogBuilder.setPositiveButton(R.string.menu_edit) {
            onConfirm()
        }
        dialogBuilder.setNegativeButton(CommonR.string.common_cancel)
        dialogBuilder.show()
    }

    fun deleteAndEditIn(note: Note) {
        // The coroutine is tied to the fragment's view lifecycle, so it stops when the view is
        // destroyed.
        f.viewLifecycleOwner.lifecycleScope.launch {
            try {
                MkyCoroutineRunnerWithProgressDialog(f.requireContext(), logger)
                    .runWithMisskeyInstance(f.tabAccountIdWIN, "Deleting...", true) { misskey ->
                        misskey.notes().delete(NotesDeleteRequest.builder().noteId(note.id).build())
                    }
            } catch (e: Exception) {
                // Every exception is logged first, including cancellations, which then return
                // silently.
                logger.ee(e)
                when (e) {
                    is CancellationException -> {
                        // キャンセルされた場合は何もしない
                        return@launch
                    }
                    is MisskeyException -> {
                        // The note is already gone from the server, so it is removed locally as
                        // well before editing.
                        if (e.getNoSuchNote()) {
                            // すでに投稿が存在しない場合も消す
                            confirmDeleteErrorAndEdit(R.string.already_deleted_and_edit) {
                                deleteFromApp(note)
                                startEditActivity(note)
                            }
                            return@launch
                        }
                    }
                }
                // Reached for any other exception, including other MisskeyExceptions. The editor
                // still opens, but the note stays in the app because the server copy may still
                // exist.
                confirmDeleteErrorAndEdit(R.string.failed_to_delete_post_but_edit) {
                    startEditActivity(note)
                }
                return@launch
            }

            // アプリ内からも消す
            deleteFromApp(note)

            startEditActivity(note)
        }
    }

    /**
     * Saves the deletion to the database, drops the row from the view model's list, and then
     * refreshes the list.
     */
    private fun deleteFromApp(note: Note) {
        f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(note.id, RowType.MKY_NOTE)
        f.viewModel.deleteStatus(note.id, ListData.Type.MKY_NOTE)

        // 画面から消す
        f.viewModel.notifyListDataChanged()
    }

    /**
     * Does nothing when the note is not a reply or the fetch returns null. Otherwise it stores the
     * parent note in sMkyNoteCache under its id.
     */
    suspend fun saveReplyTargetStatusAsync(note: Note) {
        val replyId = note.replyId
        if (replyId != null) {
            // リプライ元ステータスもキャッシュしておく
            val mkyNoteRepository = MkyNoteRepository(logger)
            mkyNoteRepository
                .getAsync(replyId, f.tabAccountIdWIN)
                ?.let { inReplyToStatus ->
                    FediverseDBCache.sMkyNoteCache.put(replyId, inReplyToStatus)
                }
        }
    }

    private fun startEditActivity(note: Note) {
        val intent =
            f.activityProvider
                .createNoteComposeActivityIntent(f.activity, f.tabAccountIdWIN)
        // One URL per attached file. The descriptions below are built in the same order, with a
        // null comment becoming "", so both arrays line up index by index.
        note.files.map { it.url }.toTypedArray().let {
            intent.putExtra("EDIT_ATTACHED_FILE_URLS", it)
        }
        note.files.map { it.comment ?: "" }.toTypedArray().let {
            intent.putExtra("EDIT_ATTACHED_FILE_DESCRIPTIONS", it)
        }
        if (note.channelId != null) {
            // チャンネルノートの場合
            intent.putExtra("CHANNEL_ID", note.channelId)
            intent.putExtra("CHANNEL_NAME", note.channel?.name)
        }
        intent.putExtra("IN_REPLY_TO_STATUS_ID", note.replyId)
        val text = note.text ?: ""
        intent.putExtra("BODY", text)
        // Both cursor ends are set to the text length, placing the caret at the end. For example,
        // "hello" gives start 5 and end 5.
        intent.putExtra("INIT_CURSOR_START", text.length)
        intent.putExtra("INIT_CURSOR_END", text.length)
        intent.putExtra("SPOILER_TEXT", note.cw)
        // A null cw and an empty cw both leave the spoiler off.
        intent.putExtra("SPOILER_ENABLED", !note.cw.isNullOrEmpty())

        // 引用を復元
        if (note.hasQuote) {
            val quote = note.renote!!
            FediverseDBCache.sMkyNoteCache.put(quote.id, quote)
            intent.putExtra("QUOTE_ID", quote.id)
            intent.putExtra("IN_REPLY_TO_STATUS_ID", quote.id)
        }

        // Misskeyの cw もCWとして出力（本文を隠す）
        intent.putExtra("SENSITIVE", !note.cw.isNullOrEmpty())

        intent.putExtra("VISIBILITY", note.visibility)
        // A null localOnly is sent as false.
        intent.putExtra("LOCAL_ONLY", note.localOnly ?: false)

        f.tweetReplyLauncher.launch(intent)
        f.doCancelTask()
    }

    fun deleteAndEdit(note: Note) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            // For a renote, the renoted note is edited instead of the renote itself.
            val targetNote = note.renotedNoteOrNote // リノートであればリノート元を編集対象にする
            saveReplyTargetStatusAsync(targetNote)

            // This check runs before any dialog, so a note with a poll is never deleted.
            if (targetNote.poll != null) {
                // 投票付き投稿は編集できない
                f.fennoRiaActivity?.showSnackbarOrToast(
                    f.tabAccountIdWIN,
                    f.getString(R.string.cant_edit_toot_with_polls)
                )
                return@launch
            }

            confirmDeleteAndEdit {
                // OKのときだけ
                if (targetNote.files.isNotEmpty()) {
                    confirmEditNoteWithMedia {
                        deleteAndEditIn(targetNote)
                    }
                } else {
                    deleteAndEditIn(targetNote)
                }
            }
        }
    }
}
