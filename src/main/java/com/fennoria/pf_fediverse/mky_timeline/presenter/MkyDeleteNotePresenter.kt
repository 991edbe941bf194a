/*
 * Deletes a Misskey note after the user confirms it in a dialog. deleteNote checks that no other
 * job is running, then shows a yes/no dialog. On "yes" it checks again and calls doDeleteNote.
 * That method deletes the note on the server and marks the row deleted in the database on the IO
 * dispatcher, then shows a toast, removes the note from the timeline list and signals an
 * unread-count update. A "no such note" error from the server counts as success. Any other failure
 * goes to the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.common.R as CommonResources
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.util.getNoSuchNote
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesDeleteRequest
import misskey4j.entity.Note

class MkyDeleteNotePresenter(
    private val f: LegacyTimelineFragment
) {
    /**
     * ロガー
     */
    private val logger: MyLogger = f.logger

    private fun doDeleteNote(note: Note) {
        // The whole body sits inside one try, so a rethrown MisskeyException or any other
        // Throwable skips the toast and the timeline update and ends in handleException.
        f.launch(f.coroutineContext) {
            try {
                // true: 既に削除済みだった
                val deleted = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        try {
                            val misskey = Misskey4jUtil.getMisskeyInstance(f.tabAccountIdWIN, logger)
                            f.pagerFragmentViewModel.lastMisskeyRequestDelegate
                                .withProfile("/mk/Delete", "deleteNote") {
                                    misskey.notes().delete(
                                        NotesDeleteRequest.builder()
                                            .noteId(note.id)
                                            .build()
                                    )
                                }
                            // The database row is marked deleted only after the server call
                            // returns without throwing, and false then selects the normal
                            // "deleted" message.
                            f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(note.id, RowType.MKY_NOTE)
                            false
                        } catch (e: MisskeyException) {
                            // If the note is already gone on the server, the local row is still
                            // marked deleted so the timeline drops it, and true selects the
                            // "already deleted" message.
                            if (e.getNoSuchNote()) {
                                f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(note.id, RowType.MKY_NOTE)
                                true
                            } else {
                                throw e
                            }
                        }
                    }
                }
                logger.dd { "deleted [$deleted]" }

                // If the fragment has no activity, the toast is skipped, but the timeline update
                // below still runs.
                f.activity?.let { activity ->
                    Toast.makeText(
                        activity,
                        if (deleted) R.string.already_deleted_message else R.string.deleted_message,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // 表示更新
                reflectToTimeline(f, note.id)

                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    private fun reflectToTimeline(fragment: LegacyTimelineFragment, id: String) {
        // The entry is removed by note id and list type first, and the list is notified only
        // afterwards, so the redraw sees the removal.
        fragment.viewModel.deleteStatus(id, ListData.Type.MKY_NOTE)
        fragment.viewModel.notifyListDataChanged()
    }

    /**
     * ノート削除(Misskey)
     */
    fun deleteNote(note: Note) {
        // The method returns before any dialog is built while another job is running.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
            return
        }

        val builder = MyAlertDialog.Builder(f.activity)
        builder.setAppTitleWithIcon()
        builder.setMessage(SSUtil.replaceToMisskeyStyle(f.requireContext(), R.string.delete_confirm_message))
        builder.setPositiveButton(CommonResources.string.common_yes) { _: DialogInterface, _: Int ->

            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) {
                // 二重チェック
                return@setPositiveButton
            }

            doDeleteNote(note)
        }
        // A null listener means "no" only closes the dialog.
        builder.setNegativeButton(CommonResources.string.common_no, null)
        builder.show()
    }
}
