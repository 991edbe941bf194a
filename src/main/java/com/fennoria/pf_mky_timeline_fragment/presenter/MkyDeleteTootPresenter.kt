/*
 * Deletes a Misskey note after the user confirms it. deleteToot checks for a running job, asks yes
 * or no, checks again and then calls doDeleteToot. That launches a coroutine on the fragment which
 * deletes the note on the server and records the deletion in the database on the IO dispatcher.
 * Back on the fragment's context it shows a toast, removes the note from the timeline list and
 * signals an unread-count update. A server error reporting a missing note still counts as success,
 * while any other failure ends in the common error message.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import android.widget.Toast
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Misskey4jUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.api.request.notes.NotesDeleteRequest
import misskey4j.entity.Note

class MkyDeleteTootPresenter(val f: TimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * The null check throws before any coroutine starts, so this exception reaches the caller and
     * not the error handler below.
     */
    private fun doDeleteToot(note: Note?) {
        if (note == null) {
            throw IllegalArgumentException("status is null")
        }

        f.launch(f.coroutineContext) {
            try {
                // networkLoading returns the block's Boolean, which is false for a normal delete
                // and true when the server says the note no longer exists.
                val alreadyDeleted = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        try {
                            val misskey = Misskey4jUtil.getMisskeyInstance(
                                f.tabAccountIdWIN,
                                logger
                            )
                            val requestDelegate = f.pagerFragmentViewModel.lastMisskeyRequestDelegate
                            requestDelegate.withProfile("/mk/Delete", "deleteNote") {
                                misskey.notes().delete(NotesDeleteRequest.builder().noteId(note.id).build())
                            }
                            // The database row is marked deleted only after the server call
                            // returns without throwing.
                            f.viewModel.saveToDatabaseForDeleteAction(note.id, RowType.MKY_NOTE)
                            false
                        } catch (e: MisskeyException) {
                            // A note that no longer exists on the server is treated as already deleted
                            if (e.message?.contains("NO_SUCH_NOTE") == true) {
                                f.viewModel.saveToDatabaseForDeleteAction(note.id, RowType.MKY_NOTE)
                                true
                            } else {
                                // Other Misskey errors escape to the outer catch, so no toast is
                                // shown and the timeline is left unchanged.
                                throw e
                            }
                        }
                    }
                }
                logger.dd("deleted [$alreadyDeleted]")
                // activity can be null if the fragment was detached during the request, in which
                // case the toast is skipped but the timeline update still runs.
                val context = f.activity
                if (context != null) {
                    Toast.makeText(
                        context,
                        if (alreadyDeleted) R.string.already_deleted_message else R.string.deleted_message,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                reflectToTimeline(f, note.id)

                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // Any failure, including one from the UI steps above, is handed to the shared
                // error helper with the fragment.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    private fun reflectToTimeline(fragment: TimelineFragment, id: String) {
        // The entry is removed by id as an MKY_NOTE, and the notify call then tells the list to
        // redraw.
        fragment.viewModel.deleteStatus(id, ListData.Type.MKY_NOTE)
        fragment.viewModel.notifyListDataChanged()
    }

    fun deleteToot(note: Note) {
        // The running-job check is made here and again on Yes, because a job may start while the
        // dialog is open.
        if (f.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        MyAlertDialog.Builder(f.activity)
            .setMessage(SSUtil.replaceNotesRenoteFavorites(f.requireContext(), R.string.delete_confirm_message))
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                    Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                doDeleteToot(note)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }
}
