/*
 * Deletes one direct message on the server in the background, then removes its local database
 * record, and on the UI thread removes its list entries. A not-found error from the server counts
 * as already deleted: the record is still removed and the user sees a different toast. The
 * post-execute step acts only if the fragment is alive, the account is unchanged and this task can
 * still be unset as the current task. Whatever the outcome, it then asks the top screen to refresh
 * its unread count.
 */
package com.fennoria.message_timeline_fragment_impl.usecase

import android.content.Context
import android.widget.Toast
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage
import twitter4j.Twitter
import twitter4j.TwitterException

class MessageDeleteTask(
    messageFragmentBase: TimelineFragment,
    private val dm: DirectMessage
) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Void, Boolean, TimelineFragment>(messageFragmentBase) {

    /**
     * The record is keyed by the tab's account id and the message id, so only this message's row
     * in this account is removed.
     */
    private fun deleteDatabaseRecord(fragment: TimelineFragment) {
        fragment.tabRepository.deleteDMRecord(fragment.mTabAccountId, dm.id)
    }

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment,
        vararg params: String
    ): Boolean? {
        try {
            f.firebaseAnalytics.selectItem("/twitter/DestroyDM", f.requireContext())

            f.lastTwitterRequestDelegate.withProfile("destroyDirectMessage") {
                twitter.destroyDirectMessage(dm.id)
            }
            // The local row is removed only after the server call returns without throwing, so a
            // failed request leaves the database untouched.
            deleteDatabaseRecord(f)
            return true
        } catch (e: TwitterException) {
            MyLog.e(e)
            mTwitterException = e

            if (e.resourceNotFound()) {
                // 該当データが無い場合も削除扱いとする
                deleteDatabaseRecord(f)
            }

            // Null is returned even for not-found. onPostExecute tells the cases apart by reading
            // mTwitterException.
            return null
        }
    }

    override fun onPostExecuteWithContextFragment(result: Boolean?, context: Context, f: TimelineFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        // If unsetting fails, this result is dropped with no toast, no list change and no unread
        // refresh.
        if (!f.unsetCurrentTask(this)) {
            return
        }

        val resourceNotFound = mTwitterException?.resourceNotFound() == true

        // エラーチェック
        if (result == null && !resourceNotFound) {
            // This runs only for failures other than not-found. A not-found result falls through
            // to the success branch below.
            showCommonTwitterErrorMessageToast()
        } else {
            // 削除完了
            Toast.makeText(
                context,
                if (resourceNotFound) R.string.already_deleted_message else R.string.deleted_message,
                Toast.LENGTH_SHORT
            ).show()

            // 該当するリスト項目を解除する
            MyLog.dd("search deleted data[" + dm.id + "]")
            // Both single DM event rows and thread rows are matched by message id. Other row types
            // map to null and are kept.
            f.statusListOperator.removeListData {
                val targetDm: DirectMessage? = when (it.type) {
                    ListData.Type.DM_EVENT -> (it as DMEventListData).dmEvent
                    ListData.Type.DM_EVENT_THREAD_DATA -> (it as DMEventThreadData).dm
                    else -> null
                }
                targetDm?.id == this.dm.id
            }
            f.viewModel.notifyListDataChanged()
        }

        // トップ画面の未読数更新要求
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
