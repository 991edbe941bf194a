/*
 * An async task that favorites a batch of tweet ids one by one on a background thread. Each
 * favorited status is saved to the database and collected, with progress published as
 * "index/total". `onPreExecute` opens a "Sending..." dialog, and `onProgressUpdate` rewrites its
 * message. `onPostExecuteWithContextFragment` closes the dialog, checks that the fragment still
 * owns this task, and replaces matching timeline rows with the returned statuses.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.content.Context
import android.os.SystemClock
import android.widget.Toast

import com.fennoria.domain.MenuAction
import com.fennoria.core.util.FavLikeSelector
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Twitter
import twitter4j.TwitterException

class MultiAddFavoriteTask(f: TimelineFragment, val mIds: LongArray) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Int, ArrayList<twitter4j.Status>, TimelineFragment>(f) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TimelineFragment,
        vararg params: String
    ): ArrayList<twitter4j.Status> {
        // A TwitterException stops the loop at that id. Favorites made before it stay saved, but
        // the collected list is not returned, and the rate-limit status is kept on the fragment
        // before the exception is rethrown.
        try {
            f.firebaseAnalytics.selectContent("/twitter/MultiAddFavorite")

            val requestTimeInMs = System.currentTimeMillis()
            val results: ArrayList<twitter4j.Status> = arrayListOf()
            for (i in mIds.indices) {
                val targetId = mIds[i]

                // 進捗更新
                publishProgress(i, mIds.size)

                // request
                MyLog.d("MultiAddFavoriteTask: createFavorite($targetId)")
                val status = twitter.createFavorite(targetId)
                // Sleeps 1100 ms after every request, including the last. Example: 3 ids take at
                // least 3.3 s.
                SystemClock.sleep(1100)

                // 成功時処理
                if (status != null) {
                    // A null status is skipped and is neither saved nor counted in the results.
                    f.saveToDatabaseForCommonAction(f.activity, status, MenuAction.AddFavorite)
                    results.add(status)
                }
            }

            // The start time was taken before the loop, so the recorded profile covers the whole
            // batch.
            f.setLastTwitterRequestProfile("multiCreateFavorite", requestTimeInMs) // API負荷

            // 最後の進捗更新
            publishProgress(mIds.size, mIds.size)

            return results

        } catch (e: TwitterException) {
            f.lastRateLimitStatus = e.rateLimitStatus
            throw e
        }
    }

    override fun onPostExecuteWithContextFragment(
        result: ArrayList<twitter4j.Status>?,
        context: Context,
        fragment: TimelineFragment
    ) {
        myCloseProgressDialog()

        // The dialog is closed before these checks, so it never stays open. The rest runs only
        // while the fragment is alive and this task is still its current task.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }
        if (!fragment.unsetCurrentTask(this)) {
            return
        }

        // A null result gets the generic Twitter error toast and no row changes.
        if (result == null) {
            // 失敗
            showCommonTwitterErrorMessageToast()
        } else {
            // お気に入り追加完了メッセージ
            Toast.makeText(
                context,
                FavLikeSelector.favOrLike(R.string.created_favorite_message_favorite),
                Toast.LENGTH_SHORT
            ).show()

            // ステータス更新
            run outer@{
                (0 until fragment.mStatusList.size).forEach { index ->
                    val data = fragment.mStatusList[index] as ListData
                    // Only STATUS rows are compared, and each one is checked against every result.
                    // Example: a row with id 42 is replaced by a fresh `StatusListData` built from
                    // result 42.
                    if (data.type == ListData.Type.STATUS) {
                        val targetId = data.getId()

                        // 一致するステータスを置き換える
                        result.forEach { status ->
                            if (targetId == status.id) {
                                fragment.mStatusList[index] =
                                    StatusListData(status.id, status)
                            }
                        }
                    }
                }
            }

            // 更新通知
            fragment.mAdapter?.notifyDataSetChanged()
        }

        // ページ読み込み完了を通知
        val activity = fragment.fennoRiaActivity
        // Reached after success or failure, but not after the early returns above.
        if (activity != null) {
            activity.onFennoRiaPageLoaded()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // The dialog uses the context held by `mContextRef`.
        myShowProgressDialog(mContextRef.get(), "Sending...")
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        // values[0] is the index published before each request and values[1] the total. Example:
        // the second of 5 ids shows [1/5], and the final update shows [5/5].
        if (mDialog != null && mDialog != null) {
            mDialog!!.setMessage("Sending...[${values[0]}/${values[1]}]")
        }
    }

}
