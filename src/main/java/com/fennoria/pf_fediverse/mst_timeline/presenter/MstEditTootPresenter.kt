/*
 * Lets the user rework an existing Mastodon post from a timeline in one of two ways: edit it in
 * place using the source text fetched from the server, or delete it and reopen its content in the
 * compose screen. Both entry points first resolve a boost to the boosted post, cache its reply
 * target and refuse posts with polls. Both then ask for confirmation, with an extra warning when
 * media is attached, before any server call. Server calls run in the view model's coroutine scope
 * through a progress-dialog runner, and each path ends by filling a compose intent and launching
 * it through the fragment's reply launcher.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.core.repository.MstStatusRepository
import com.fennoria.core_fediverse.util.MstCoroutineRunnerWithProgressDialog
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.core_fediverse.util.hasQuote
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.domain_fediverse.getBoostedStatusOrStatus
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.public_resource.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.StatusSource
import mastodon4j.api.exception.MastodonException
import java.util.concurrent.CancellationException

class MstEditTootPresenter(
    private val viewModel: TimelineViewModel,
) {
    private val logger: MyLogger = viewModel.logger

    /**
     * A null post is ignored. Otherwise the source text is fetched before the compose screen
     * opens, because the intent is filled from that source rather than from the rendered post.
     */
    fun editToot(originalStatus: Status?) {
        if (originalStatus == null) return
        viewModel.coroutineScope.launch {
            val status = originalStatus.getBoostedStatusOrStatus()
            // This runs before the poll check, so the reply target is cached even when editing is
            // then refused.
            saveReplyTargetStatusAsync(status)

            if (status.poll != null) {
                viewModel.pagerFragmentViewModel.showSnackbarOrToast(
                    R.string.cant_edit_toot_with_polls
                )
                return@launch
            }

            viewModel.pagerFragmentViewModel.withActivity { tpi ->
                // 元の投稿データを取得
                val statusSource = MstCoroutineRunnerWithProgressDialog(tpi, logger).runWithMastodonInstance(
                    viewModel.tabAccountIdWIN,
                    "Loading...",
                    false
                ) { mastodon ->
                    mastodon.statuses.getStatusSource(status.id).executeAndGetValue()
                } ?: run {
                    // A null source ends the whole flow here, so the compose screen is never
                    // opened.
                    viewModel.pagerFragmentViewModel.showSnackbarOrToast("元の投稿データを取得できません")
                    return@withActivity
                }

                // The media warning appears only after the source fetch has succeeded. Cancelling
                // the warning drops the fetched source.
                if (status.mediaAttachments.isNotEmpty()) {
                    confirmEditTootWithMedia {
                        editTootIn(status, statusSource)
                    }
                } else {
                    editTootIn(status, statusSource)
                }
            }
        }
    }

    /**
     * Unlike editToot, this has no null guard. The post is deleted only after the
     * delete-and-redraft dialog is accepted, and when media is attached the media warning must be
     * accepted too.
     */
    fun deleteAndRedraft(status: Status) {
        viewModel.coroutineScope.launch {
            val targetStatus = status.getBoostedStatusOrStatus()
            saveReplyTargetStatusAsync(targetStatus)

            if (targetStatus.poll != null) {
                viewModel.pagerFragmentViewModel.showSnackbarOrToast(
                    R.string.cant_edit_toot_with_polls
                )
                return@launch
            }

            // 投稿削除・再編集の確認
            confirmDeleteAndRedraft {
                if (targetStatus.mediaAttachments.isNotEmpty()) {
                    // 添付ファイルのある投稿は警告を表示してから再編集
                    confirmEditTootWithMedia {
                        deleteAndRedraftIn(targetStatus)
                    }
                } else {
                    // 添付ファイルのない投稿は確認なしに再編集
                    deleteAndRedraftIn(targetStatus)
                }
            }
        }
    }

    /**
     * A new coroutine is launched because this is called from non-suspending dialog callbacks.
     */
    private fun deleteAndRedraftIn(status: Status) {
        viewModel.coroutineScope.launch {
            viewModel.pagerFragmentViewModel.withActivity { tpi ->
                // 投稿削除
                val deletedStatus = try {
                    // The status returned by the delete call becomes the content source for the
                    // compose screen in startEditActivity.
                    MstCoroutineRunnerWithProgressDialog(
                        tpi,
                        logger
                    ).runWithMastodonInstance(viewModel.tabAccountIdWIN, "Deleting...", true) { mastodon ->
                        mastodon.statuses.deleteStatus(status.id).executeAndGetValue()
                    }
                } catch (e: Exception) {
                    // Every failure is logged, including cancellation, before the cases are told
                    // apart.
                    logger.ee(e)
                    when {
                        e is CancellationException -> {
                            // キャンセルのため何もしない
                        }
                        // A not-found error means the post is already gone on the server, so only
                        // local data is removed and the original post fills the compose screen.
                        e is MastodonException && e.resourceNotFound() -> {
                            // 投稿はすでに削除済みのため、アプリのデータだけ削除して編集する
                            confirmDeleteErrorAndEdit(R.string.already_deleted_and_edit) {
                                deleteFromApp(status)
                                startEditActivity(status, status) // 元の投稿をそのまま使う
                            }
                        }
                        else -> {
                            // その他の例外は投稿削除エラーを通知する
                            confirmDeleteErrorAndEdit(R.string.failed_to_delete_post_but_edit) {
                                // For other errors the local copy is kept, because the delete may
                                // not have happened, and editing still proceeds from the original
                                // post.
                                startEditActivity(status, status) // 元の投稿をそのまま使う
                            }
                        }
                    }
                    // After any failure the success path below is skipped. A null delete result
                    // also ends the flow silently, with no dialog.
                    return@withActivity
                } ?: return@withActivity

                // アプリからもデータ削除
                deleteFromApp(status)

                // 投稿削除成功・編集開始
                startEditActivity(deletedStatus, status)
            }
        }
    }

    /**
     * The delete is recorded in the database first, then the row is removed from the in-memory
     * list, then the list is refreshed so the timeline drops the post.
     */
    private fun deleteFromApp(status: Status) {
        viewModel.pagerFragmentViewModel.saveToDatabaseForDeleteAction(status.id, RowType.MST_STATUS)
        // アプリから元投稿を削除
        viewModel.deleteStatus(status.id, ListData.Type.MST_STATUS)
        viewModel.notifyListDataChanged()
    }

    /**
     * Only the positive button runs the callback. Cancel just closes the dialog, so nothing is
     * deleted.
     */
    private fun confirmDeleteAndRedraft(
        proceeded: () -> Unit
    ) {
        viewModel.pagerFragmentViewModel.withFragment {
            val builder = it.requireContext().createIconAlertDialogBuilderFromIconProvider()
            builder.setAppTitleWithIcon()
            builder.setMessage(R.string.delete_and_redraft_warning)
            builder.setPositiveButton(R.string.menu_delete_and_redraft) {
                proceeded.invoke()
            }
            builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
            builder.show()
        }
    }

    /**
     * Posts that are not replies return at once. A null repository result caches nothing, and the
     * caller carries on either way.
     */
    private suspend fun saveReplyTargetStatusAsync(status: Status) {
        // リプライ先が取れない場合に備えてキャッシュ登録しておく
        val replyToId = status.inReplyToId ?: return
        val repository = MstStatusRepository(logger)
        repository.getAsync(
            replyToId,
            viewModel.tabAccountIdWIN,
        )?.let { replyToStatus ->
            FediverseDBCache.sMstStatusCache.put(replyToId, replyToStatus)
        }
    }

    /**
     * There is no cancel button, so the user can only acknowledge the error and continue into
     * editing.
     */
    private fun confirmDeleteErrorAndEdit(
        messageId: Int,
        proceeded: () -> Unit
    ) {
        viewModel.pagerFragmentViewModel.withFragment {
            val builder = it.requireContext().createIconAlertDialogBuilderFromIconProvider()
            builder.setAppTitleWithIcon()
            builder.setMessage(messageId)
            builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
                proceeded.invoke()
            }
            builder.show()
        }
    }

    /**
     * This builds the dialog from the activity rather than the fragment context. As with the other
     * confirmations, only the positive button proceeds.
     */
    private fun confirmEditTootWithMedia(
        proceeded: () -> Unit
    ) {
        viewModel.pagerFragmentViewModel.withActivity {
            val builder = it.createIconAlertDialogBuilderFromIconProvider()
            builder.setAppTitleWithIcon()
            builder.setMessage(R.string.edit_file_attached_toot_warning)
            builder.setPositiveButton(R.string.menu_edit) {
                proceeded.invoke()
            }
            builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
            builder.show()
        }
    }

    /**
     * Only this path sets EDIT_STATUS_ID, and it takes the body and spoiler from the server source
     * instead of the status itself. Attachment URLs and descriptions are kept index-aligned, with
     * an empty string standing in for a missing description.
     */
    private fun editTootIn(status: Status, statusSource: StatusSource) {
        viewModel.pagerFragmentViewModel.withFragment {
            val intent = it.activityProvider.createTootComposeActivityIntent(it.activity, it.tabAccountIdWIN)
            intent.putExtra("EDIT_STATUS_ID", status.id)
            intent.putExtra(
                "EDIT_ATTACHED_FILE_URLS",
                status.mediaAttachments.map { a -> a.url }.toTypedArray()
            )
            intent.putExtra(
                "EDIT_ATTACHED_FILE_DESCRIPTIONS",
                status.mediaAttachments.map { a -> a.description ?: "" }.toTypedArray()
            )
            intent.putExtra("IN_REPLY_TO_STATUS_ID", status.inReplyToId)
            intent.putExtra("BODY", statusSource.text)
            // The caret is placed at the end with no selection; for source text "hello", start and
            // end are both 5.
            intent.putExtra("INIT_CURSOR_START", statusSource.text.length)
            intent.putExtra("INIT_CURSOR_END", statusSource.text.length)
            // For a quote post, the quote id replaces the reply target set above, and the quote is
            // cached so the compose screen can find it.
            if (status.hasQuote) {
                val quote = status.quote!!
                FediverseDBCache.sMstStatusCache.put(quote.id, quote)
                intent.putExtra("QUOTE_ID", quote.id)
                intent.putExtra("IN_REPLY_TO_STATUS_ID", quote.id) // 元投稿が引用リプライの場合のリプライ先
            }
            intent.putExtra("SPOILER_TEXT", statusSource.spoilerText)
            // The content-warning switch is on exactly when the source has non-empty spoiler text.
            intent.putExtra("SPOILER_ENABLED", statusSource.spoilerText.isNotEmpty())
            intent.putExtra("SENSITIVE", status.isSensitive)
            intent.putExtra("VISIBILITY", status.visibilityEx.value)
            it.tweetReplyLauncher.launch(intent)
            it.doCancelTask()
        }
    }

    /**
     * The first argument supplies the body, spoiler and attachments, while the second supplies the
     * reply target, quote, sensitivity and visibility. The two are the same post in the error
     * fallbacks.
     */
    private fun startEditActivity(status: Status, originalStatus: Status) {
        viewModel.pagerFragmentViewModel.withFragment {
            val intent = it.activityProvider.createTootComposeActivityIntent(it.activity, it.tabAccountIdWIN)
            intent.putExtra(
                "EDIT_ATTACHED_FILE_URLS",
                status.mediaAttachments.map { a -> a.url }.toTypedArray()
            )
            intent.putExtra(
                "EDIT_ATTACHED_FILE_DESCRIPTIONS",
                status.mediaAttachments.map { a -> a.description ?: "" }.toTypedArray()
            )
            intent.putExtra("IN_REPLY_TO_STATUS_ID", originalStatus.inReplyToId)
            // When the status has no plain text, the body falls back to the readable form of the
            // original's content. The cursor extras then use that body's length.
            val body = status.text ?: originalStatus.getHumanReadableContent()
            intent.putExtra("BODY", body)
            intent.putExtra("INIT_CURSOR_START", body.length)
            intent.putExtra("INIT_CURSOR_END", body.length)
            if (originalStatus.hasQuote) {
                val quote = originalStatus.quote!!
                FediverseDBCache.sMstStatusCache.put(quote.id, quote)
                intent.putExtra("QUOTE_ID", quote.id)
                intent.putExtra("IN_REPLY_TO_STATUS_ID", quote.id) // 元投稿が引用リプライの場合のリプライ先
            }
            // Unlike the body, the spoiler text has no fallback and is taken straight from the
            // first argument.
            intent.putExtra("SPOILER_TEXT", status.spoilerText)
            intent.putExtra("SPOILER_ENABLED", status.spoilerText.isNotEmpty())
            intent.putExtra("SENSITIVE", originalStatus.isSensitive)
            intent.putExtra("VISIBILITY", originalStatus.visibilityEx.value)
            it.tweetReplyLauncher.launch(intent)
            it.doCancelTask()
        }
    }

}
