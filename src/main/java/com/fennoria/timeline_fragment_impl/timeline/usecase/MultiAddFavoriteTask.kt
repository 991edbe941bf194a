/*
 * Favorites each status id in turn on a background thread, showing a progress dialog with a
 * running count. Each request is followed by a 1.1 second pause, and each returned status is saved
 * to the database. On success the task replaces the matching rows in the fragment's status list
 * with the returned statuses and refreshes the list. A rate-limit status is recorded from any
 * TwitterException before it is rethrown.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Context
import android.os.SystemClock
import android.widget.Toast

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.MenuAction
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

/**
 * mIds are favorited one by one in array order, and duplicate ids are requested again.
 */
internal class MultiAddFavoriteTask(
    fragment: TimelineFragment,
    private val mIds: LongArray
) : MyTwitterAsyncTaskWithInstanceFragment<String, Int, ArrayList<Status>, TimelineFragment>(fragment) {

    override fun onPreExecute() {
        super.onPreExecute()
        // The plain "Sending..." text is replaced by a count once onProgressUpdate first runs.
        myShowProgressDialog(mContextRef.get(), "Sending...")
    }

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment,
        vararg params: String
    ): ArrayList<Status> {
        try {
            // Firebase Analytics
            f.firebaseAnalytics.selectItem("/twitter/MultiAddFavorite", f.requireContext())

            val resultList: ArrayList<Status> = ArrayList()
            for (i in 0 until mIds.size) {
                val id = mIds[i]
                // Progress is published before each request, so it shows how many are done: three
                // ids give 0/3, 1/3 and 2/3, then 3/3 after the loop.
                publishProgress(i, mIds.size)

                MyLog.d("MultiAddFavoriteTask: createFavorite($id)")

                val status = f.lastTwitterRequestDelegate.withProfile("createFavorite") {
                    twitter.createFavorite(id)
                }

                // sleep 1.1秒
                SystemClock.sleep(1100)

                // Null statuses are skipped, so resultList can be shorter than mIds.
                if (status != null) {
                    f.saveToDatabaseForCommonAction(f.activity, status, MenuAction.AddFavorite)
                    resultList.add(status)
                }
            }

            // 完了
            publishProgress(mIds.size, mIds.size)

            return resultList
        } catch (e: TwitterException) {
            // Recording the limit before rethrowing lets the fragment see it even when the batch
            // fails partway.
            f.setLastRateLimitStatus(e.rateLimitStatus)
            throw e
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        if (mDialog != null) {
            mDialog?.setMessage("Sending...[" + values[0] + "/" + values[1] + "]")
        }
    }

    override fun onPostExecuteWithContextFragment(
        resultList: ArrayList<Status>?,
        context: Context,
        f: TimelineFragment
    ) {
        myCloseProgressDialog()

        // When the task is stale, the dialog is still closed but nothing else runs, including the
        // unread-count update.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        if (!f.unsetCurrentTask(this)) {
            return
        }

        if (resultList == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            Toast.makeText(
                context,
                FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite),
                Toast.LENGTH_SHORT
            ).show()

            // Only STATUS rows whose id matches a returned status are replaced, and other rows are
            // left as they are; for example, with rows 5 and 7 and result [7], only the row for 7
            // changes.
            f.viewModel.mStatusList.forEachIndexed { index, listData ->
                if (listData.type == ListData.Type.STATUS) {
                    val id = listData.id
                    val newStatus = resultList.find { it.id == id }
                    if (newStatus != null) {
                        f.viewModel.mStatusList[index] = StatusListData(newStatus.id, newStatus)
                    }
                }
            }
            // The list is notified once, after all replacements.
            f.viewModel.notifyListDataChanged()
        }

        // drawer info更新
        f.mainActivityViewModel.unreadCountUpdated.call()
    }
}
