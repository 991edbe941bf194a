/*
 * Opens the compose screen filled in to edit an existing Mastodon status. editToot resolves a
 * boost to its original status and refreshes the cached reply-target status. It then chooses a
 * path: statuses with polls are refused with a message, statuses with media need a confirmation,
 * and all others open at once. editTootIn builds the intent extras, launches it through the
 * fragment's launcher and then cancels the fragment's current task.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.repository.MstStatusRepository
import com.fennoria.db_api.DBCache
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.getHumanReadableContent
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class MstEditTootPresenter(private val fragment: TimelineFragment) {
    private val logger = fragment.logger

    private fun confirmEditTootWithMedia(proceeded: () -> Unit) {
        val builder = fragment.requireContext()
            .createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(R.string.edit_file_attached_toot_warning)
        // proceeded runs only on the positive button; the negative button just closes the dialog.
        builder.setPositiveButton(R.string.menu_edit) { proceeded() }
        builder.setNegativeButton(R.string.common_cancel)
        builder.show()
    }

    private fun editTootIn(target: Status, inReplyToStatusIdWIN: String?) {
        fragment.activityProvider.createTootComposeActivityIntent(
            fragment.activity,
            fragment.tabAccountIdWIN
        ).apply {
            putExtra("EDIT_STATUS_ID", target.id)
            putExtra("IN_REPLY_TO_STATUS_ID", inReplyToStatusIdWIN)
            val body = target.getHumanReadableContent()
            putExtra("BODY", body)
            // Start and end both equal the body length, so the cursor sits after the last
            // character with nothing selected. For example, a 12-character body puts the cursor at
            // 12.
            putExtra("INIT_CURSOR_START", body.length)
            putExtra("INIT_CURSOR_END", body.length)

            putExtra("SPOILER_TEXT", target.spoilerText)
            // Derived from the text, so an empty spoiler turns the toggle off.
            putExtra("SPOILER_ENABLED", target.spoilerText.isNotEmpty())
            putExtra("SENSITIVE", target.isSensitive)
            putExtra("VISIBILITY", target.visibilityValue)
        }.let {
            fragment.tweetReplyLauncher.launch(it)
        }

        // 現在のツイート取得処理をキャンセルする
        fragment.doCancelTask()
    }

    fun editToot(status: Status?, myAccount: Account?) {
        // Returns silently when either argument is null.
        if (status == null) return
        if (myAccount == null) return

        // Runs in the view lifecycle scope, so the work is cancelled when the view is destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // For a boost, the edit targets the boosted original.
            val originalStatus = status.getBoostedStatusOrStatus()
            // update Reply To status cache
            val replyTargetStatusId = originalStatus.inReplyToId
            if (replyTargetStatusId != null) {
                // Fetched for the tab's account. It is cached only when found, but the id is still
                // passed to the compose screen either way.
                val inReplyToStatus = MstStatusRepository(logger).getAsync(replyTargetStatusId, fragment.tabAccountIdWIN)
                if (inReplyToStatus != null) {
                    DBCache.sMstStatusCache.put(replyTargetStatusId, inReplyToStatus)
                }
            }

            // Polls are checked first, so a status with both a poll and media gets the message and
            // no dialog.
            if (originalStatus.poll != null) {
                fragment.fennoRiaActivity?.showSnackbarOrToast(
                    fragment.tabAccountIdWIN, R.string.cant_edit_toot_with_polls
                )
            } else if (originalStatus.mediaAttachments.isNotEmpty()) {
                confirmEditTootWithMedia {
                    editTootIn(originalStatus, replyTargetStatusId)
                }
            } else {
                editTootIn(originalStatus, replyTargetStatusId)
            }
        }
    }
}
