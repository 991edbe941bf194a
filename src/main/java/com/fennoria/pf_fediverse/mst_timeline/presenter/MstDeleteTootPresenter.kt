/*
 * Deletes a Mastodon status after the user confirms, then updates the database and the visible
 * timeline. deleteToot checks for a running job, shows a yes/no dialog and checks again before
 * calling doDeleteToot. doDeleteToot sends the delete request on the IO dispatcher inside
 * networkLoading and treats a not-found reply as an earlier deletion. In both cases it saves the
 * deletion to the database, shows a toast, removes the row from the view model's list and signals
 * an unread-count update. Any other failure goes to the common error message.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.widget.Toast
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.mst_core.SSUtil
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException

class MstDeleteTootPresenter(
    private val fragment: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
) {
    /**
     * Takes the view model from the legacy fragment itself.
     */
    constructor(fragment: LegacyTimelineFragment) : this(fragment, fragment.viewModel)

    private val logger = fragment.logger

    private fun doDeleteToot(status: Status?) {
        // Throws before any coroutine is launched.
        requireNotNull(status) { "status is null" }

        fragment.launch(fragment.coroutineContext) {
            try {
                // Yields false when the server deleted the status now, and true when it answered
                // not found.
                val alreadyDeleted = FragmentCoroutineUtil.networkLoading(fragment.pagerFragmentViewModel) { // 削除実行処理
                    withContext(Dispatchers.IO) {
                        try {
                            val client = Mastodon4jUtil.getMastodonClient(fragment.tabAccountIdWIN, logger)
                            fragment.pagerFragmentViewModel
                                .lastMastodonRequestDelegate
                                .withProfile("/m/Delete", "deleteStatus") {
                                    client.statuses.deleteStatus(status.id)
                                }

                            // Runs only after the request returns without an exception, so a
                            // failed delete leaves the stored row as it was.
                            viewModel.saveToDatabaseForDeleteAction(
                                status.id,
                                RowType.MST_STATUS
                            )

                            false // 削除完了
                        } catch (e: MastodonException) {
                            // Not found counts as success: the stored row is removed the same way,
                            // so a status deleted elsewhere does not stay in the local data.
                            if (e.resourceNotFound()) {
                                // 404 Not Found -> 既に削除済み
                                // 404 Not Found の場合はデータベースの削除処理を実施（通常時と同じ）
                                viewModel.saveToDatabaseForDeleteAction(
                                    status.id,
                                    RowType.MST_STATUS
                                )
                                true // 既に削除済み
                            } else {
                                // Other Mastodon errors leave networkLoading and reach the outer
                                // catch, so no toast is shown and the timeline is not changed.
                                throw e
                            }
                        }
                    }
                }
                logger.dd("deleted [$alreadyDeleted]")

                // The activity is null once the fragment is detached. In that case the toast is
                // skipped, but the timeline is still updated.
                val context = fragment.activity
                if (context != null) {
                    Toast.makeText(
                        context,
                        if (alreadyDeleted) {
                            R.string.already_deleted_message
                        } else {
                            R.string.deleted_message
                        },
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Runs for both outcomes, and only after the database save has finished.
                reflectToTimeline(fragment, status.id)
                fragment.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // Also catches the rethrown MastodonException.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(fragment, e)
            }
        }
    }

    private fun reflectToTimeline(fragment: PagerFragmentImpl, deletedIdWIN: String) {
        // Removes the status by id from the list data, then notifies so the list redraws.
        viewModel.deleteStatus(deletedIdWIN, ListData.Type.MST_STATUS)
        viewModel.notifyListDataChanged()
    }

    fun deleteToot(status: Status) {
        // 二重実行防止
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(fragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        MyAlertDialog.Builder(fragment.activity)
            .setMessage(SSUtil.replaceTootsBoostFavorites(fragment.requireContext(), R.string.delete_confirm_message))
            .setPositiveButton(R.string.common_yes) { _, _ ->
                // 二重実行防止
                if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
                    Toast.makeText(fragment.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                doDeleteToot(status)
            }
            .setNegativeButton(R.string.common_no, null)
            .show()
    }
}
