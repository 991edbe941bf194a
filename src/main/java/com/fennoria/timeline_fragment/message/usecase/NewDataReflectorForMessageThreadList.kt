/*
 * Rebuilds a direct-message thread list fragment from a full set of thread records.
 * reflectNewDataToList replaces every row instead of merging and marks each thread as read. It
 * then adds a trailing pager row chosen from the cursor and overlap flag, appends a spacer, and
 * restores the scroll position saved before the rows changed.
 */
package com.fennoria.timeline_fragment.message.usecase

import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.timeline_fragment.message.MessageEventThreadListFragment
import com.fennoria.timeline_fragment.message.util.MessageEventFragmentUtil

import java.util.HashMap

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage

class NewDataReflectorForMessageThreadList(val f: MessageEventThreadListFragment) {

    /**
     * Synchronized, so two rebuilds cannot clear and refill the shared list at the same time. A
     * null result keeps the existing rows and only stops every DM pager from showing as loading.
     */
    @Synchronized
    fun reflectNewDataToList(result: List<MessageThreadTabRecord>?, lastCursor: String?, partnerUsers: HashMap<Long, DirectMessage>?, overlap: Boolean){
        MyLog.dd("result[${result?.size}], cursor[$lastCursor], overlap[$overlap]")
        if(f.mAdapter == null){
            MyLog.ww( "mAdapter is null")
            return
        }
        if(result == null){
            // null の場合は既存データをクリアしない
            f.setAllPagerObjectsNotLoading(ListData.Type.DM_PAGER)
            return
        }

        // 現在位置を保存
        //   ページャを削除する前に取得する
        val pos = RecyclerViewUtil.getScrollInfo(f.mRecyclerView)
        MyLog.dd("restoreScrollPos, get[${pos.pos}][${pos.y}]")

        //比較用に変数に保持しておく
        val start = System.currentTimeMillis()

        // 最下部の要素(dummy spacer, pager)を削除する
        f.removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", start)

        // 追加
        var t: Long = System.currentTimeMillis()
        // The list and the id set are cleared together so the id set keeps matching the rows. Each
        // record's did is the key in both, and partnerUsers supplies its DirectMessage, which
        // stays null when the map or the entry is missing.
        f.mStatusList.clear()
        f.mLoadedIdSet.clear()
        result.forEach {
            val dm = partnerUsers?.get(it.did)
            val data = DMEventThreadListData(
                it.did,
                it.dmUserId,
                it.count,
                dm,
            )
            data.readStatus = ListData.ReadStatus.Read
            f.mStatusList.add(data)
            f.mLoadedIdSet.add(it.did)
        }
        MyLog.ddWithElapsedTime("loaded {elapsed}ms [${result.size}objects]", t)

        // 末尾追加(前カーソルあり)の場合
        //    重複があるときは前カーソルの再生成はしない(もう最下部に達しているとみなす)
        if(lastCursor != null){

            // 重複があるか
            if(overlap){
                // 遡り終了
                MyLog.ii("重複があるのでページャを作らない")
            }else{
                // 最下位用リストアイテム(前カーソルとつなげるために前カーソルを使う)を追加
                MyLog.dd("ページャ再生成 [${f.mStatusList.size}] [${lastCursor}]")
                MessageEventFragmentUtil(f).resetLastPager(f.mStatusList, lastCursor)
            }
        }else{
            // 末尾追加(前カーソルなし)の場合
            val tabId = f.tabIdOrCreate
            if (tabId != -1L) {
                val tabRecord = f.tabRepository.getDMPagerTabRecord(tabId)
                val pagingListData = DMPagingListData.loadRecordData(tabRecord)
                if (pagingListData != null) {
                    f.mStatusList.add(pagingListData)
                }
            }
        }

        // 末尾スペーサー追加
        f.addDummySpacer()

        // 通知
        f.mAdapter?.notifyDataSetChanged()

        // 位置復元
        RecyclerViewUtil.restoreScrollPos(f.activity, f.mRecyclerView, pos)
        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", start)
    }

}
