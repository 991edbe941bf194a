/*
 * Deletes a Bluesky post from the timeline once the user confirms it in a dialog. deletePost shows
 * the dialog, and a yes calls doDeletePost. That sends the delete request on the IO dispatcher
 * through Bsky4JUtil.executeWithAutoRetry and then marks the row deleted in the database. Back on
 * the fragment's coroutine context it shows a toast, removes the post from the list and signals an
 * unread-count update. All shared state is the fragment passed in as f and its view models.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.content.DialogInterface
import android.widget.Toast
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.domain.RowType
import com.fennoria.domain_bsky.getKey
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SSUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedDeletePostRequest
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

class BsDeletePostPresenter(private val f: BsTimelineFragment) {
    private val logger: MyLogger = f.logger

    /**
     * ステータスの削除処理
     */
    private fun doDeletePost(post: FeedDefsFeedViewPost) {
        // Runs in the fragment's coroutine scope. Any Throwable from the request, the database
        // write or the UI steps goes to the catch below, and every step after it is skipped.
        f.launch(f.coroutineContext) {
            try {
                val deleted = FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                    withContext(Dispatchers.IO) {
                        val tabAccountId = f.tabAccountIdWIN

                        // API リクエスト実行（リトライあり）
                        Bsky4JUtil.executeWithAutoRetry(tabAccountId, logger) { client ->
                            // リクエスト実行経過を保存
                            val targetUrlHost = "/b/delete"
                            f.pagerFragmentViewModel.lastBlueskyRequestDelegate.withProfile(targetUrlHost, "deletePost") {

                                // The post is identified only by its uri in the delete request.
                                val uri = post.post.uri
                                val request = FeedDeletePostRequest(client.authProvider)
                                request.uri = uri

                                client.bluesky
                                    .feed()
                                    .deletePost(request)
                            }
                        }

                        // ステータスの削除フラグを立ててデータ更新
                        f.pagerFragmentViewModel.saveToDatabaseForDeleteAction(post.getKey(), RowType.BS_STATUS)

                        // This is reached only if the request and the database write did not
                        // throw. This false becomes deleted, so the toast below shows
                        // deleted_message.
                        false
                    }
                }
                logger.dd { "deleted [$deleted]" }

                f.activity?.also {
                    // ツイート削除済みを表すトーストメッセージ
                    val toastMessageId = if (deleted) {
                        R.string.already_deleted_message
                    } else {
                        R.string.deleted_message
                    }
                    Toast.makeText(it, toastMessageId, Toast.LENGTH_SHORT).show()
                }

                // 削除済みステータスを表示上から除去するように指示
                f.viewModel.deleteItem(post)

                // 未読マークを更新する
                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: Throwable) {
                // A failure here means no toast, no list removal and no unread update.
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    fun deletePost(status: FeedDefsFeedViewPost) {
        // Checked again in the yes handler because another job can start while the dialog is open.
        if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return

        val builder = MyAlertDialog.Builder(f.activity)
        builder.setAppTitleWithIcon()
        builder.setMessage(SSUtil.replaceToBlueskyStyle(f.requireContext(), R.string.delete_confirm_message))
        builder.setPositiveButton(com.fennoria.common.R.string.common_yes) { _: DialogInterface, _: Int ->
            if (f.pagerFragmentViewModel.showToastIfCurrentJobRunning()) return@setPositiveButton
            doDeletePost(status)
        }
        // With no listener, choosing no only closes the dialog.
        builder.setNegativeButton(com.fennoria.common.R.string.common_no, null)
        builder.show()
    }

}
