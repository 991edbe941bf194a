/*
 * Deletes one direct message after the user confirms it, on the server and in the local store, and
 * then updates the shown list. When the user taps yes, showDeleteConfirmDialog calls start, which
 * runs doInBackgroundWithInstanceFragment through FragmentCoroutineRunner with a Twitter instance
 * and then passes the result to onPostExecuteWithContextFragment. The two steps share
 * mTwitterException, which the background step fills and the post step reads to pick the message
 * shown. A 404 from the server is handled like a success.
 */
package com.fennoria.pf_tw_message_timeline_fragment.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext

import jp.quasatro.ui.MyAlertDialog

import twitter4j.DirectMessage
import twitter4j.Twitter
import twitter4j.TwitterException

class MessageDeleteUseCase(private val f: TimelineFragment, private val dm: DirectMessage) {
    /**
     * Set only when the server call throws. It stays null after a successful delete, so a null
     * result with a null exception leads to the common error path.
     */
    private var mTwitterException: TwitterException? = null
    private val logger = f.logger

    private fun deleteDatabaseRecord(fragment: TimelineFragment) {
        // Removes the stored copy for the fragment's tab account, keyed by this message's id.
        fragment.tabDataStore.deleteDMRecord(fragment.tabAccountIdWIN, dm.id)
    }

    /**
     * Returns true when both the server delete and the local delete finish. Any TwitterException
     * gives null instead.
     */
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TimelineFragment): Boolean? {
        try {
            fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/DestroyDM",
                "destroyDirectMessage"
            ) {
                twitter.destroyDirectMessage(dm.id)
            }

            // This runs only after destroyDirectMessage returns without throwing, so a failed
            // request keeps the local record.
            deleteDatabaseRecord(fragment)
            return true
        } catch (e: TwitterException) {
            logger.e(e)
            mTwitterException = e
            if (e.resourceNotFound()) {
                // すでに削除済み（404）の場合も DB から削除する
                deleteDatabaseRecord(fragment)
            }
        }
        return null
    }

    private fun onPostExecuteWithContextFragment(aBoolean: Boolean?, context: Context, fragment: TimelineFragment) {
        // Example: a null result with resourceNotFound true skips the error branch and shows
        // already_deleted_message.
        val alreadyDeleted = mTwitterException?.resourceNotFound() ?: false

        if (aBoolean == null && !alreadyDeleted) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, mTwitterException)

        } else {
            // 削除成功時または削除済みの場合

            // 「削除しました」
            Toast.makeText(
                context,
                if (alreadyDeleted) R.string.already_deleted_message else R.string.deleted_message,
                Toast.LENGTH_SHORT
            ).show()


            // リスト上のDMEventを削除する
            logger.dd("search deleted data[${dm.id}]")
            // Removes every row with this message's id, whether it is a single event or a thread
            // entry. Rows of other types map to null and never match.
            fragment.viewModel.statusListOperator.removeListData { statusListData: ListData ->
                val targetDM: DirectMessage? = when (statusListData.type) {
                    ListData.Type.DM_EVENT -> (statusListData as DMEventListData).dmEvent
                    ListData.Type.DM_EVENT_THREAD_DATA -> (statusListData as DMEventThreadData).dm
                    else -> null
                }
                targetDM?.id == dm.id
            }

            // リスト通知
            fragment.viewModel.notifyListDataChanged()
        }

        // Runs on both the error path and the success path.
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    fun showDeleteConfirmDialog() {
        val builder = MyAlertDialog.Builder(f.activity)
        builder.setMessage(R.string.delete_dm_confirm_message)
        builder.setPositiveButton(R.string.common_yes) { _, _ ->
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                // 他のタスクが実行中なので処理しない
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            start()
        }
        builder.setNegativeButton(R.string.common_no)
        builder.show()
    }

    private fun start() {
        f.coroutineTarget.launch {
            val ret = FragmentCoroutineRunner.runWithTwitterInstance(f, null) { twitter ->
                doInBackgroundWithInstanceFragment(
                    twitter,
                    f
                )
            }

            // If the fragment has no context, nothing is shown or refreshed, but the database
            // delete has already run.
            val context = f.safeGetContext() ?: return@launch
            onPostExecuteWithContextFragment(ret, context, f)
        }
    }
}
