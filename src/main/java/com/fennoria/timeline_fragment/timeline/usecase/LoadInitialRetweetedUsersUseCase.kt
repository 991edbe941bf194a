/*
 * Prepares the screen that lists who retweeted a tweet, whose id comes from the STATUS_ID pane
 * param. It appends the tweet row, then a loading row and a spacer, and refreshes the adapter.
 * About 100 ms later it starts `RetweetedUsersLoadTask` through `mHandler`.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import android.widget.Toast

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Status

class LoadInitialRetweetedUsersUseCase(val f: TimelineFragment) {
    fun load() {
        // get target status id
        val statusIdText = f.paneInfo.getParam("STATUS_ID")
        MyLog.d("loadInitialRetweetedUsers [$statusIdText]")
        if (statusIdText == null) {
            MyLog.ee("no status id(null)")
            return
        }

        // load status
        val statusId = statusIdText.toLong()
        var status: Status? = DBCache.sStatusCache[statusId]
        if (status == null) {
            status = f.rawDataRepository.loadStatus(statusId)
            if (status == null) {
                MyLog.ee("status is null")
                // Unlike the search-around loader, a miss here shows a failure toast and closes
                // the whole activity.
                Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT)
                    .show()
                f.activity?.finish()
                return
            }
        }

        // 対象ツイートを表示
        val statusListData: ListData = StatusListData(status.id, status)
        f.mStatusList.add(statusListData)
        f.mLoadedIdSet.add(status.id)

        // ローディング表示
        val loadingIndicator: ListData = OneStatusLoaderListData(status.id)
        // The loader row is keyed by the tweet id and flagged as loading while the retweeter task
        // runs.
        loadingIndicator.pagerLoading = true
        f.mStatusList.add(loadingIndicator)

        // ダミースペーサーを追加する
        f.addDummySpacer()

        // retweeters ids load
        f.mHandler.postDelayed(
            {
                // start task
                val task = RetweetedUsersLoadTask(f, statusId)
                // The task starts only after the delay and then becomes the fragment's current
                // task.
                task.parallelExecute()
                f.currentTask = task
            },
            100
        )
        // The refresh happens within this call, so the tweet and loading rows appear before the
        // deferred task begins.
        if (f.mAdapter != null) {
            f.mAdapter!!.notifyDataSetChanged()
        } else {
            MyLog.w("loadInitialRetweetedUsers: adapter is null")
        }
    }

}
