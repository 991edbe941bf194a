/*
 * Builds the first screen of a search around a given tweet. It looks up the target status, appends
 * it as the first row, then appends a pager row built from the target's id, creation time, user id
 * and screen name, then a dummy spacer. After the rows are added, the list is notified and the
 * database load is marked done. When the status cannot be found, no rows are added.
 */
package com.fennoria.pf_tw.timeline.usecase

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.core_tw.listdata.loadStatus
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.SearchAroundTweetsPagerListData
import com.fennoria.domain.ScreenName
import com.fennoria.domain_tw.TwitterDBCache
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLog

class LoadInitialListForSearchAroundTweetsUseCase(
    private val f: LegacyTimelineFragment
) {
    fun init() {
        // for 「ツイート周辺を検索」
        // 1件目に指定されたステータスを、2件目にSearchAroundTweetsPagerListDataを表示

        // 1) targetStatusの取得
        val searchTargetStatusIdLong = f.paneInfo.param.searchTargetStatusIdLong
        // The in-memory cache is tried before the repository. If both miss, this returns before
        // any row is added, after marking the database load done.
        val targetStatus = TwitterDBCache.sStatusCache.get(searchTargetStatusIdLong)
                ?: f.rawDataRepository.loadStatus(f.logger, searchTargetStatusIdLong)
                ?: run {
                    MyLog.ee("status is null")
                    f.viewModel.dbLoadState.setDone()
                    return
                }

        // 2) 1件目にStatusList追加
        StatusListData(searchTargetStatusIdLong, targetStatus).also { listData ->
            listData.readStatus = ListData.ReadStatus.Read
            // The target id is used both as this row's record id and, as a string, as an entry in
            // mLoadedIdSet.
            listData.recordId = searchTargetStatusIdLong
            f.viewModel.mStatusList.add(listData)
            f.viewModel.mLoadedIdSet.add(searchTargetStatusIdLong.toString())
        }

        // 3) 2件目に指定されたステータス周辺を検索するためのPagerListData
        val createdAt = targetStatus.createdAt
        // The user is asserted non-null here. Its id and screen name go into the pager row
        // together with the target id and creation time.
        val userId = targetStatus.user!!.id
        val screenName = ScreenName(targetStatus.user!!.screenName)
        SearchAroundTweetsPagerListData(searchTargetStatusIdLong, createdAt, userId, screenName).also { listData ->
            f.viewModel.mStatusList.add(listData)
        }

        // 4) DummySpacerを追加
        f.viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
        // One notification covers all three additions. It happens before the load is marked done.
        f.viewModel.notifyListDataChanged()

        // 5) DB読み込み完了扱いにする
        f.viewModel.dbLoadState.setDone()
    }
}
