/*
 * Seeds the search-around timeline with its target tweet, read from SEARCH_TARGET_STATUS_ID
 * (default -1). The tweet is added as a read `StatusListData` row whose id goes into
 * `mLoadedIdSet`. It is followed by a `SearchAroundTweetsPagerListData` row that carries its
 * creation time and author, and then a spacer. The adapter is refreshed and `dbLoadTaskState` is
 * marked done, so later loading can proceed.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.timeline_fragment.timeline.TimelineFragment

import jp.quasatro.util.MyLog

import twitter4j.Status

class LoadInitialListForSearchAroundTweetsUseCase(val f: TimelineFragment) {

    fun init() {
        // ターゲットツイートの表示 及び 前後探索ツイートインジケータ表示
        val statusId: Long = f.paneInfo.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1L)
        // The memory cache is tried first, then the repository. If both miss, this logs, sets
        // the load done and returns with no rows added.
        var status: Status? = DBCache.sStatusCache[statusId]
        if (status == null) {
            status = f.rawDataRepository.loadStatus(statusId)
            if (status == null) {
                MyLog.ee("status is null")
                f.dbLoadTaskState.setDone()
                return
            }
        }

        // `recordId` is set to the status id itself, and the row is marked read so it does not
        // count as unread.
        val statusListData: ListData = StatusListData(statusId, status)
        statusListData.readStatus = ListData.ReadStatus.Read
        statusListData.recordId = statusId
        f.mStatusList.add(statusListData)
        f.mLoadedIdSet.add(statusId)

        // The pager row gets the tweet's time and author id and name, so tweets around it can be
        // looked up from that point.
        val searchAroundId = SearchAroundTweetsPagerListData(
            statusId,
            status.createdAt,
            status.user.id,
            status.user.screenName
        )
        f.mStatusList.add(searchAroundId)

        // ダミースペーサーを追加する
        f.addDummySpacer()

        // Null-safe: with no adapter yet, the rows stay in `mStatusList` without a refresh.
        f.mAdapter?.notifyDataSetChanged()

        // 初回ロード完了
        f.dbLoadTaskState.setDone()
    }

}
