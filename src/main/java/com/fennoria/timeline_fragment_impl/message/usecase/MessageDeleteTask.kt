/*
 * Deletes one direct message on the server in the background, then removes it from the local
 * database and from the fragment's visible list. The background step returns true on success. On a
 * TwitterException it keeps the exception and returns null, but when the server reports the
 * message as not found it still deletes the local record. The UI step treats both success and
 * not-found as deleted, shows the matching toast, removes the message's row and refreshes the
 * adapter.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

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

internal class MessageDeleteTask(messageFragmentBase: TimelineFragment, private val dm: DirectMessage) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, Boolean, TimelineFragment>(messageFragmentBase) {
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TimelineFragment, vararg params: String): Boolean? {
        try {
            f.firebaseAnalytics.selectContent("/twitter/DestroyDM")
            // The server call runs first, so if it throws, the local record stays unless the error
            // is not-found.
            f.withLastTwitterRequestProfile("destroyDirectMessage") { twitter.destroyDirectMessage(dm.id) }

            deleteDatabaseRecord(f)

            return true
        } catch (e: TwitterException) {
            MyLog.e(e)
            mTwitterException = e
            // Not-found means the message is already gone on the server, so the local copy is
            // removed as well.
            if (e.resourceNotFound()) {
                deleteDatabaseRecord(f)
            }
            return null
        }

    }

    private fun deleteDatabaseRecord(f: TimelineFragment) {
        f.tabRepository.deleteDMRecord(f.mTabAccountId, dm.id)
    }

    override fun onPostExecuteWithContextFragment(succeed: Boolean?, context: Context, f: TimelineFragment) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        //バックグラウンドタスク終了
        if (!f.unsetCurrentTask(this)) {
            return
        }

        val isIgnoredStatus = mTwitterException?.resourceNotFound() ?: false

        // succeed is null only on the exception path, so any non-null value means the server
        // deletion worked.
        if (succeed != null || isIgnoredStatus) {
            Toast.makeText(context, if (isIgnoredStatus) R.string.already_deleted_message else R.string.deleted_message, Toast.LENGTH_SHORT).show()

            MyLog.dd("search deleted data[" + dm.id + "]")
            val n = f.mStatusList.size
            // Both single-event rows and thread rows are matched by message id, and other row
            // types are skipped.
            for (i in 0 until n) {
                val data = f.mStatusList[i] as ListData
                var gotDM: DirectMessage? = null
                when (data.type) {
                    ListData.Type.DM_EVENT -> {
                        val d = data as DMEventListData
                        gotDM = d.DMEvent
                    }
                    ListData.Type.DM_EVENT_THREAD_DATA -> {
                        val d = data as DMEventThreadData
                        gotDM = d.dm
                    }
                    else -> {
                    }
                }
                if (gotDM != null) {
                    if (gotDM.id == dm.id) {
                        MyLog.dd("found deleted data at [$i]")
                        f.mStatusList.removeAt(i)
                        // The loop stops after the first match, because removeAt shifts the later
                        // indexes and shrinks the list below n.
                        break
                    }
                }
            }

            f.mAdapter?.notifyDataSetChanged()
        } else {
            showCommonTwitterErrorMessageToast()
        }

        // Reached on both the deleted and the error path, but not after either early return.
        f.fennoRiaActivity?.onFennoRiaPageLoaded()
    }
}
