/*
 * Merges a freshly loaded batch of direct messages into the fragment's status list and refreshes
 * the screen. reflectNewDataToList runs the whole sequence: it saves the scroll position, strips
 * the trailing spacer and pager, finds where to insert with findInsertPos, adds the messages that
 * are not duplicates with insertResult, then rebuilds or drops the trailing pager, re-adds the
 * spacer, notifies the adapter and restores or moves the scroll position. mSkippedCount is shared
 * between these steps: it is reset before insertResult, raised once per duplicate, and passed on
 * to updatePager. Concurrent calls on the same instance run one at a time.
 */
package com.fennoria.timeline_fragment_impl.message.usecase

import androidx.recyclerview.widget.LinearLayoutManager

import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DMPager
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.message.MessageEventTimelineFragment
import com.fennoria.timeline_fragment_impl.message.util.MessageEventFragmentUtil

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage

class NewDataReflectorForMessage(val mFragment: MessageEventTimelineFragment) {

    /**
     * Returns the index of the first DM_EVENT entry whose time is at or before the first result's
     * time, so the new block lands above older messages; non-DM entries such as pagers are passed
     * over. For example, list times [300, 200, 100] and a first result at 250 give index 1. If no
     * entry qualifies, the list size is returned, which means append at the tail. An empty result,
     * or one whose first element is not a DirectMessage, gives 0.
     */
    private fun findInsertPos(result: List<*>): Int {
        if (result.isEmpty()) {
            return 0
        }

        var insertPos = 0
        val firstItem = result[0]
        if (firstItem is DirectMessage) {
            val listSize = mFragment.mStatusList.size
            for (i in 0 until listSize) {
                val listData = mFragment.mStatusList[i]
                if (listData.type != ListData.Type.DM_EVENT) {
                    continue
                }

                // DIRECT_MESSAGE
                val currentDMEvent = listData.castAs(DMEventListData::class.java).dmEvent
                // Using <= means a message with an equal timestamp is inserted before the existing
                // one.
                if (currentDMEvent.createdAt.time <= firstItem.createdAt.time) {
                    MyLog.dd("resolved insert pos[$i]")
                    return i
                }
            }

            // 該当なしなら末尾に追加
            insertPos = listSize
        }

        return insertPos
    }

    /**
     * Count of results dropped as already loaded during the latest insertResult call.
     */
    var mSkippedCount = 0

    /**
     * Returns lastReadIndex unchanged; the other arguments do not affect the result.
     */
    private fun updatePager(pager: DMPager, lastReadIndex: Int, insertPos: Int, addedDataCount: Int): Int {
        // dummy
        return lastReadIndex
    }

    /**
     * Inserts every DirectMessage whose id is not yet in mLoadedIdSet at consecutive positions
     * from insertPos, keeping result order. For example, insertPos 3 with results A, B (already
     * loaded), C puts A at 3 and C at 4 and returns 2. Only the first element's type is checked
     * before every element is cast. Returns 0 for an empty result or a non-DirectMessage first
     * element.
     */
    private fun insertResult(result: List<*>, insertPos: Int): Int {
        var addedDataCount = 0
        if (result.isEmpty()) {
            return addedDataCount
        }

        if (result[0] is DirectMessage) {
            result.forEach {
                // DirectMessage
                val status = it as DirectMessage

                // 既読チェック
                if (mFragment.mLoadedIdSet.contains(status.id)) {
                    MyLog.dd("重複[" + status.id + "]")
                    mSkippedCount++
                    return@forEach
                }

                // The offset is addedDataCount, not the loop index, so skipped duplicates leave no
                // gaps in the list.
                mFragment.mStatusList.add(insertPos + addedDataCount, DMEventListData(status))

                // 既読登録
                mFragment.mLoadedIdSet.add(status.id)
                ++addedDataCount
            }
        }
        return addedDataCount
    }

    @Synchronized
    fun reflectNewDataToList(result: List<*>?, pager: DMPager?, cursor: String?) {
        if (mFragment.mAdapter == null) {
            MyLog.ww("mAdapter is null")
            return
        }

        // A null result leaves the list untouched apart from clearing the loading state of pager
        // entries.
        if (result == null) {
            // 表示中ステータスを全てロード済みに変更
            mFragment.setAllPagerObjectsNotLoading(ListData.Type.PAGER)
            return
        }

        // スクロール位置復元準備
        val scrollPosInfo = RecyclerViewUtil.getScrollInfo(mFragment.mRecyclerView)

        val start = System.currentTimeMillis()

        // 途中に追加するスペーサー以外のスペーサーを取り除く(対称を明確にしてコーナーケース防止)
        mFragment.removeLastDummySpacerAndPager()

        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", start)

        // result の最初の要素が現在のステータスリストの先頭位置に相当(つまり現在の中間位置)
        val insertPos = findInsertPos(result)
        MyLog.ddWithElapsedTime("[{elapsed}ms]: insert pos[$insertPos]", start)

        // 末尾への追加か
        val isTail = mFragment.mStatusList.size == insertPos

        // リスト更新
        var nextLastReadIndex = -1 // 最終既読位置(リプレースタイプはロード済みの数)
        mSkippedCount = 0 // 既読重複数

        val addedDataCount = insertResult(result, insertPos)
        // Index just past the last inserted item; for example, insertPos 0 with 5 added gives 5.
        nextLastReadIndex = insertPos + addedDataCount

        MyLog.ddWithElapsedTime("[{elapsed}ms]: loaded, new[" + result.size + "] size[" + mFragment.mStatusList.size + "] skipped[" + mSkippedCount + "]", start)

        // 未取得分データがあるかもしれない場合に備えて Pagerオブジェクトを更新する
        if (pager != null) {
            nextLastReadIndex = updatePager(pager, nextLastReadIndex, insertPos, mSkippedCount)
        }

        // リストの最後に Pager を追加する
        if (pager == null) {
            // pagerなし
            MyLog.dd("ページャ生成処理スキップ")
        } else {
            // With a cursor, a tail append shorter than count - 1 counts as the end and gets no
            // pager; without a cursor, any short result does the same. For example, count 20 with
            // 18 results gives no pager (18 < 19), while 19 results rebuild it. A non-tail paging
            // load always rebuilds.
            if (isTail && pager.cursor != null &&
                    result.size < pager.count - 1) {
                // restApiのみ
                MyLog.dd("末尾への追加で件数が足りないのでページャを作らない " +
                        "result[" + result.size + "], request-count[" + pager.count + "]")
                mFragment.removeLastDummySpacerAndPager()
            } else if (pager.cursor == null &&
                    result.size < pager.count - 1) {
                // restApi と streamingApi の区切り
                MyLog.dd("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない")
                mFragment.removeLastDummySpacerAndPager()
            } else {
                // ページャ生成
                MyLog.dd("ページャ再生成")
                // The rebuilt pager gets the cursor argument, not pager.cursor.
                MessageEventFragmentUtil(mFragment).resetLastPager(mFragment.mStatusList, cursor)
            }
        }

        MyLog.ddWithElapsedTime("[{elapsed}ms]: paging updated", start)

        // ダミースペーサーを追加
        mFragment.addDummySpacer()

        MyLog.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", start)

        // 画面更新
        if (mFragment.mAdapter != null) {
            MyLog.ddWithElapsedTime("[{elapsed}ms]: notify", start)
            mFragment.mAdapter?.notifyDataSetChanged()
        } else {
            MyLog.wWithElapsedTime("[{elapsed}ms]: mAdapter is null", start)
        }

        // スクロール位置の復元
        val activity = mFragment.fennoRiaActivity
        val layoutManager = mFragment.mRecyclerView.layoutManager as LinearLayoutManager
        // Paging loads, and calls with no pager, restore the saved position. A normal load
        // restores it only when the setting is 2; otherwise insertPos is scrolled to the top of
        // the view.
        val message = if (pager == null || pager.cursor != null) {
            // scrollPosInfo にある内容に補正しておく(自動補正でずれる場合あり)
            RecyclerViewUtil.restoreScrollPos(activity, mFragment.mRecyclerView, scrollPosInfo)

            "[{elapsed}ms]: restored scroll pos"
        } else {
            // 2: 以前の位置にもどす設定
            if (TPConfig.getScrollPosAfterAcquiredNewTweets(mFragment.activity) == 2) {
                // 単純リロードまたは上側データ取得は以前の位置にもどす
                RecyclerViewUtil.restoreScrollPos(activity, mFragment.mRecyclerView, scrollPosInfo)

                "[{elapsed}ms]: 単純リロードまたは上側データ取得, restored scroll pos"
            } else {
                // 挿入位置へ
                layoutManager.scrollToPositionWithOffset(insertPos, 0)

                "[{elapsed}ms]: 新着データ取得, moved[$insertPos]"
            }
        }
        MyLog.ddWithElapsedTime(message, start)

        // Only normal loads move the unread marker and fire the page-loaded callback; for example,
        // 5 new items at position 0 set mLastUnreadItemIndex to 5.
        if (pager != null && pager.cursor == null) {
            // 未読位置の更新(新規取得かつ通常ロードの場合のみ、取得新着数を加算更新)
            mFragment.mLastUnreadItemIndex = nextLastReadIndex

            MyLog.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[" + mFragment.mLastUnreadItemIndex + "]", start)

            // コールバック
            activity?.onFennoRiaPageLoaded()
        }
    }
}
