/*
 * Deletes one direct message on Twitter in the background, then removes it from the local database
 * and from the fragment's list. doInBackgroundWithInstanceFragment calls the API. On success, or
 * when the server reports the message as not found, it drops the stored record.
 * onPostExecuteWithContextFragment then runs against the fragment, shows a toast and removes the
 * matching row. The saved mTwitterException links the two phases: it lets the result step treat a
 * not-found error as a completed delete.
 */
package com.fennoria.timeline_fragment.message.usecase

import android.content.Context
import android.widget.Toast

import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage
import twitter4j.Twitter
import twitter4j.TwitterException

class MessageDeleteTask(
    messageFragmentBase: TimelineFragment,
    val dm: DirectMessage
) : MyTwitterAsyncTaskWithInstanceFragment<String?, Void?, Boolean?, TimelineFragment>(messageFragmentBase) {
    /**
     * Returns true only when the API call finishes; any TwitterException leaves the result null,
     * and the exception is kept for onPostExecuteWithContextFragment to inspect.
     */
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TimelineFragment, vararg params: String?): Boolean? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/DestroyDM")
            val start = System.currentTimeMillis()
            twitter.destroyDirectMessage(dm.id)
            f.setLastTwitterRequestProfile("destroyDirectMessage", start)
            deleteDatabaseRecord(f)
            return true
        } catch (e: TwitterException) {
            MyLog.e(e)
            mTwitterException = e
            // A not-found reply means the message is already gone on the server, so the local copy
            // is removed too, and the result step reports it as already deleted.
            if (e.resourceNotFound()) {
                // API側に存在しない場合はデータベースからも削除しておく
                deleteDatabaseRecord(f)
            }
        }
        return null
    }

    private fun deleteDatabaseRecord(f: TimelineFragment) {
        f.tabRepository.deleteDMRecord(f.mTabAccountId, dm.id)
    }

    override fun onPostExecuteWithContextFragment(
        result: Boolean?,
        context: Context,
        f: TimelineFragment
    ) {

        // fragment が生きていなければ何もしない
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // 現在実行中のタスク一覧から自分を削除する
        if (!f.unsetCurrentTask(this)) {

            // 既にキャンセルされている
            return
        }
        // Either a normal success or a not-found error counts as deleted; any other failure, with
        // its null result, falls through to the common error toast.
        val alreadyDeleted = mTwitterException != null && mTwitterException!!.resourceNotFound()
        if (result != null || alreadyDeleted) {
            Toast.makeText(context,
                if (alreadyDeleted) R.string.already_deleted_message else R.string.deleted_message,
                Toast.LENGTH_SHORT).show()

            // 削除されたデータを検索する
            MyLog.dd("search deleted data[" + dm.id + "]")
            // Only thread and event rows carry a DirectMessage. The first row whose id matches is
            // removed and the loop stops at once, so removeAt never shifts rows the loop still has
            // to visit.
            for (i in f.mStatusList.indices) {
                val data: ListData = f.mStatusList[i]
                var targetMessage: DirectMessage? = null
                when (data.type) {
                    ListData.Type.DM_EVENT_THREAD_DATA -> {
                        targetMessage = (data as DMEventThreadData).dm
                    }
                    ListData.Type.DM_EVENT -> {
                        targetMessage = (data as DMEventListData).dmEvent
                    }
                    else -> {
                    }
                }
                if (targetMessage != null && targetMessage.id == dm.id) {
                    MyLog.dd("found deleted data at [$i]")
                    f.mStatusList.removeAt(i)
                    break
                }
            }
            if (f.mAdapter != null) {
                f.mAdapter!!.notifyDataSetChanged()
            }
        } else {
            // 削除失敗
            showCommonTwitterErrorMessageToast()
        }

        // 操作を有効にする
        if (f.fennoRiaActivity != null) {
            // This point is reached only when neither early return above was taken, so a dead
            // fragment or a task already unset never re-enables the page here.
            f.fennoRiaActivity!!.onFennoRiaPageLoaded()
        }
    }
}
