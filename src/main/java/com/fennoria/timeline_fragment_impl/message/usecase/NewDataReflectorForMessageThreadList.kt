/*
 * Rebuilds the message thread list from scratch from one batch of thread records.
 * reflectNewDataToList clears both the list and the loaded-id set, then adds one entry per record
 * in result order, each marked Read and carrying its last message looked up by the record's did.
 * After that it appends either a pager for loading more or a stored pager record, adds the spacer,
 * notifies the adapter and restores the scroll position saved before the edits.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.timeline_fragment_impl.message.MessageEventThreadListFragment
import com.fennoria.timeline_fragment_impl.message.util.MessageEventFragmentUtil

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage

class NewDataReflectorForMessageThreadList(
    val fragment: MessageEventThreadListFragment
) {
    /**
     * Concurrent calls on the same instance run one at a time; a null result changes only the
     * pagers' loading state.
     */
    @Synchronized
    fun reflectNewDataToList(result: List<MessageThreadTabRecord>?, cursor: String?, lastMessageEventMap: HashMap<Long, DirectMessage>?, insertOverwrapFlag: Boolean) {
        MyLog.dd("result[" + result?.size + "], cursor[" + cursor + "], overlap[" + insertOverwrapFlag + "]")

        if (fragment.mAdapter == null) {
            MyLog.ww("mAdapter is null")
            return
        }

        if (result == null) {
            // 表示中ステータスを全てロード済みに変更
            fragment.setAllPagerObjectsNotLoading(ListData.Type.DM_PAGER)
            return
        }

        // スクロール位置復元準備
        val scrollPosInfo = RecyclerViewUtil.getScrollInfo(fragment.mRecyclerView)
        MyLog.dd("restoreScrollPos, get[${scrollPosInfo.pos}][${scrollPosInfo.y}]")

        val start = System.currentTimeMillis()

        // 途中に追加するスペーサー以外のスペーサーを取り除く(対称を明確にしてコーナーケース防止)
        fragment.removeLastDummySpacerAndPager()

        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", start)

        // リスト更新
        fragment.mStatusList.clear()
        // The list is replaced rather than merged, so ids from earlier loads no longer count as
        // loaded.
        fragment.mLoadedIdSet.clear()

        // リスト更新
        val loadedStart = System.currentTimeMillis()
        for (item in result) {
            // A missing map or an unknown did gives a null message, and the entry is still added.
            val messageEvent = lastMessageEventMap?.get(item.did)
            val data = DMEventThreadListData(item.did, item.dmUserId, item.count, messageEvent)

            data.readStatus = ListData.ReadStatus.Read // 一律 Read 扱いにする（既読マーク無意味だし）

            fragment.mStatusList.add(data)

            // 既読登録
            fragment.mLoadedIdSet.add(item.did)
        }

        MyLog.ddWithElapsedTime("loaded {elapsed}ms [" + result.size + "objects]", loadedStart)

        // ページャ再生成
        if (cursor != null) {
            // もっと読む対応
            if (insertOverwrapFlag) {
                // candidateList内部に重複があるなら、その手前までにstatusListは達しているとみなして、
                // streamingAPIからデータ補完ができなくなってしまう。念のためPagerを作らない対応。
                MyLog.ii("重複があるのでページャを作らない")
            } else {
                MyLog.dd("ページャ再生成 [" + fragment.mStatusList.size + "] [" + cursor + "]")
                // A new pager is created only when a cursor exists and the overlap flag is false.
                MessageEventFragmentUtil(fragment).resetLastPager(fragment.mStatusList, cursor)
            }
        } else {
            // ツイートは全て取得済み
            val tabId = fragment.tabIdOrCreate
            // A tab id of -1 means no stored pager is appended.
            if (tabId != -1L) {
                val tab = fragment.tabRepository.getDMPagerTabRecord(
                    tabId
                )
                // When no record can be loaded, nothing is appended after the thread entries.
                val pager = DMPagingListData.loadRecordData(tab)
                if (pager != null) {
                    fragment.mStatusList.add(pager)
                }
            }
        }

        // ダミースペーサーを追加
        fragment.addDummySpacer()

        // 画面更新
        fragment.mAdapter?.notifyDataSetChanged()

        // スクロール位置の復元(setAdapter後にスクロール位置復元が必要)
        RecyclerViewUtil.restoreScrollPos(fragment.activity, fragment.mRecyclerView, scrollPosInfo)

        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", start)
    }
}
