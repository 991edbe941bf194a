/*
 * Rebuilds the direct-message thread list from stored thread records each time new data arrives.
 * reflectNewDataToList saves the scroll state, clears the list, and adds one read thread row per
 * record, attaching the sent message found in allSentDmMap under that record's id. It then appends
 * a trailing pager, either regenerated from the cursor or loaded from the tab's stored pager
 * record, adds the spacer, notifies, and restores the saved scroll position. It is synchronized
 * per reflector instance.
 */
package com.fennoria.pf_tw_message_timeline_fragment.reflector

import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.pf_tw_message_timeline_fragment.TwMessageThreadListFragment
import com.fennoria.pf_tw_message_timeline_fragment.util.MessageFragmentUtil

import java.util.HashMap

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage

class MessageThreadListReflector(private val f: TwMessageThreadListFragment) {


    @Synchronized
    fun reflectNewDataToList(result: List<MessageThreadTabRecord>?, cursor: String?, allSentDmMap: HashMap<Long, DirectMessage> /* did, dm */?, overlap: Boolean) {
        MyLog.dd("result[${result?.size}], cursor[$cursor], overlap[$overlap]")

        // A null result changes nothing except setting every DM_PAGER row to not loading.
        if (result == null) {
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.DM_PAGER)
            return
        }
        // Read before the list is cleared, so the restore at the end targets the previous view.
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
        MyLog.dd("restoreScrollPos, get[${scrollInfo.pos}][${scrollInfo.y}]")

        val elapsedStart = System.currentTimeMillis()
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", elapsedStart)

        // The thread list is rebuilt from scratch
        f.viewModel.statusListOperator.clear()

        val decodeStart = System.currentTimeMillis()
        for (data in result) {
            // A null map, or an id missing from it, leaves pureDm null.
            val pureDm = allSentDmMap?.let { map ->
                map[data.did.asLong()]
            }
            val listData = DMEventThreadListData(data.did.asLong(), data.dmUserId, data.count, pureDm) as ListData
            // Every rebuilt row is marked read.
            listData.readStatus = ListData.ReadStatus.Read

            f.viewModel.mStatusList.add(listData)
            f.viewModel.mLoadedIdSet.add(data.did.did)
        }
        MyLog.ddWithElapsedTime("loaded {elapsed}ms [${result.size}objects]", decodeStart)

        if (cursor != null) {
            // With a cursor there is a next page, but an overlap flag suppresses the pager row.
            if (overlap) {
                MyLog.ii("重複があるのでページャを作らない")
            } else {
                MyLog.dd("ページャ再生成 [${f.viewModel.mStatusList.size}] [${cursor}]")
                MessageFragmentUtil(f).resetLastPager(f.viewModel.mStatusList, cursor)
            }
        } else {
            // Without a cursor, the pager row comes from the record stored for this tab. A missing
            // tab id is logged, and null paging data adds no row.
            val tabId = f.pagerFragmentViewModel.tabIdOrCreate
            if (tabId == null) {
                MyLog.ee("メッセージなので tabId=null はおかしい")
            } else {
                val tabRecord = f.tabDataStore.getDMPagerTabRecord(tabId)
                val pagingListData = DMPagingListData.loadRecordData(tabRecord)
                if (pagingListData != null) {
                    f.viewModel.mStatusList.add(pagingListData)
                }
            }
        }

        // Added after any pager row so the spacer stays last.
        f.viewModel.statusListOperator.addDummySpacer()

        f.viewModel.notifyListDataChanged()

        f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)
        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", elapsedStart)
    }
}
