/*
 * Builds the initial list for a pane that searches around one tweet: the target status comes from
 * DBCache or else the repository, is added as a read row, and is followed by a pager row and a
 * dummy spacer before the list is notified once. dbLoadState is set done on both the success path
 * and the missing-status path.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment

import java.util.Date

import jp.quasatro.util.MyLog

class LoadInitialListForSearchAroundTweetsUseCase(private val f: TimelineFragment) {
    fun init() {
            val searchTargetStatusIdLong = f.paneInfo.param.searchTargetStatusIdLong

            // ステータス情報準備(キャッシュから or 新規)
            val status = DBCache.sStatusCache.get(searchTargetStatusIdLong) ?: f.rawDataRepository.loadStatus(searchTargetStatusIdLong) ?: run {
                // If neither cache nor repository has the status, the list stays empty and
                // dbLoadState is set done.
                MyLog.ee("status is null")
                f.viewModel.dbLoadState.setDone()
                return
            }

            // 対象ツイートを表示する
            val data: ListData = StatusListData(searchTargetStatusIdLong, status)
            data.readStatus = ListData.ReadStatus.Read
            data.recordId = searchTargetStatusIdLong
            f.viewModel.mStatusList.add(data)
            f.viewModel.mLoadedIdSet.add(searchTargetStatusIdLong.toString())

            // SearchAroundTweetsPagerListData追加
            val createdAt: Date = status.createdAt
            // The pager row is seeded with the target's id, creation time, author id and screen
            // name, and sits directly after the target row.
            val pagerData = SearchAroundTweetsPagerListData(
                searchTargetStatusIdLong,
                createdAt,
                status.user!!.id,
                ScreenName(status.user!!.screenName)
            )
            f.viewModel.mStatusList.add(pagerData)

            // ダミーオブジェクトを追加
            f.viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)

            f.viewModel.notifyListDataChanged()

            // This is set only after all rows are added and notified.
            f.viewModel.dbLoadState.setDone()
    }
}
