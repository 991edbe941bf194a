/*
 * Merges a freshly loaded batch of direct messages into a message timeline fragment's list,
 * keeping newer messages above older ones. reflectNewDataToList drives the flow: it saves the
 * scroll state and strips the trailing spacer and pager. It then finds where the batch belongs
 * with findInsertPos, inserts it with insertResult and decides whether a pager row is needed.
 * Finally it appends a spacer, refreshes the adapter and restores or moves the scroll position.
 * The fragment's mStatusList and mLoadedIdSet are shared state, and mLoadedIdSet keeps the same
 * message id from being inserted twice.
 */
package com.fennoria.timeline_fragment.message.usecase

import androidx.recyclerview.widget.LinearLayoutManager

import com.fennoria.shared_core.TPConfig
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DMPager
import com.fennoria.timeline_fragment.message.MessageEventTimelineFragment
import com.fennoria.timeline_fragment.message.util.MessageEventFragmentUtil

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage

class NewDataReflectorForMessage(val mFragment: MessageEventTimelineFragment) {

    /**
     * Counts messages in the latest batch that were dropped because their id was already loaded;
     * it is reset at the start of each reflectNewDataToList run.
     */
    var mSkippedCount: Int = 0

    /**
     * Only the batch's first element is compared, against DM_EVENT rows; other row types are
     * passed over. Example: rows dated 300, 200, 100 and a batch starting at 250 give position 1,
     * while a batch starting at 50 gives the list size, meaning an append. A batch whose first
     * element is not a DirectMessage gives 0.
     */
    private fun findInsertPos(result: List<Any>): Int {
        if (result.isEmpty()) return 0

        // 先頭要素チェック
        val first = result[0]

        // リスト側の参照先
        val dataListSize = mFragment.mStatusList.size

        if (first is DirectMessage) {
            // first 以前の最初のindexを探す（＝挿入位置）
            for (i in 0 until dataListSize) {
                val data: ListData = mFragment.mStatusList[i]
                if (data.type == ListData.Type.DM_EVENT) {
                    val dm = data.castAs(DMEventListData::class.java).dmEvent
                    if (dm.createdAt.time <= first.createdAt.time) {
                        MyLog.dd("resolved insert pos[$i]")
                        return i
                    }
                }
            }

            // リスト末尾に追加
            return dataListSize
        }

        return 0
    }

    /**
     * Keeps the batch order, placing each new message right after the previous one. Example:
     * insertPos 2 and batch [A already loaded, B, C] put B at 2 and C at 3, return 2 and raise
     * mSkippedCount to 1.
     */
    private fun insertResult(result: List<Any>, insertPos: Int): Int {
        if (result.isEmpty()) return 0

        if (result[0] is DirectMessage) {
            val dms = result as List<DirectMessage>

            // insertPos から順次追加する
            //   => 追加要素が増えていくので、挿入位置をインクリメントしながら追加していく
            var insertedCount = 0
            run {
                dms.forEach { dm ->
                    if (mFragment.mLoadedIdSet.contains(dm.id)) {
                        MyLog.dd("重複[${dm.id}]")
                        mSkippedCount++
                    } else {
                        mFragment.mStatusList.add(insertPos + insertedCount, DMEventListData(dm))
                        mFragment.mLoadedIdSet.add(dm.id)
                        insertedCount++
                    }
                }
            }
            return insertedCount
        }

        return 0
    }

    private fun updatePager(
        pager: DMPager,
        length: Int,
        insertPos: Int,
        skippedCount: Int
    ): Int {
        return length
    }

    /**
     * Synchronized on this reflector, so two batches cannot interleave their edits of the shared
     * list and id set.
     */
    @Synchronized
    fun reflectNewDataToList(result: List<Any>?, pager: DMPager?, lastCursor: String?) {
        val f = mFragment

        if (f.mAdapter == null) {
            MyLog.ww("mAdapter is null")
            return
        }
        if (result == null) {
            // null の場合は既存データをクリアしない
            f.setAllPagerObjectsNotLoading(ListData.Type.PAGER)
            return
        }

        // 現在位置情報の保存
        // ページャ削除前に取得すること.
        val pos = RecyclerViewUtil.getScrollInfo(f.mRecyclerView)
        val start: Long = System.currentTimeMillis()

        // 末尾の DummySpacer やページャーを削除
        f.removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", start)

        // 挿入位置を特定する
        val insertPos = findInsertPos(result!!)
        MyLog.ddWithElapsedTime("[{elapsed}ms]: insert pos[$insertPos]", start)

        // 末尾追加か？
        val last = f.mStatusList.size == insertPos

        // リストアップデート
        mSkippedCount = 0
        val insertedCount = insertResult(result, insertPos)
        val insertedNextPos = insertPos + insertedCount
        MyLog.ddWithElapsedTime("[{elapsed}ms]: loaded, new[" + result.size + "] size[" + f.mStatusList.size + "] skipped[" + mSkippedCount + "]", start)

        // ページャー更新
        if (pager != null) {
            updatePager(pager, insertedNextPos, insertPos, mSkippedCount)
        }

        // A null pager builds nothing. A short batch, fewer than pager.count - 1 rows (for example
        // 30 of 50), drops the pager in two cases: it was appended at the end with a cursor, or it
        // was loaded with no cursor. Every other case, such as 49 of 50 or a short batch placed
        // mid-list with a cursor, rebuilds the pager from lastCursor.
        if (pager == null) {
            // ページャ処理なし
            MyLog.dd("ページャ生成処理スキップ")
        } else if (last && pager.cursor != null && result.size < pager.count - 1) {
            // 末尾追加で要求した件数が返されていない場合
            MyLog.dd(("末尾への追加で件数が足りないのでページャを作らない"
                    + " result[" + result.size + "], request-count[" + pager.count + "]"))
            f.removeLastDummySpacerAndPager()
        } else if (pager.cursor == null && result.size < pager.count - 1) {
            // 次カーソルがなく件数が足りない場合
            MyLog.dd("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない")
            f.removeLastDummySpacerAndPager()
        } else {
            // 残件数不明のページャを作り直す
            MyLog.dd("ページャ再生成")
            MessageEventFragmentUtil(f).resetLastPager(f.mStatusList, lastCursor)
        }
        MyLog.ddWithElapsedTime("[{elapsed}ms]: paging updated", start)

        // 末尾スペーサー追加
        f.addDummySpacer()
        MyLog.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", start)

        // 通知
        if (f.mAdapter != null) {
            MyLog.ddWithElapsedTime("[{elapsed}ms]: notify", start)
            f.mAdapter!!.notifyDataSetChanged()
        } else {
            MyLog.wWithElapsedTime("[{elapsed}ms]: mAdapter is null", start)
        }

        // 既読位置・移動位置の更新
        val activity = f.fennoRiaActivity
        val layoutManager = f.mRecyclerView.layoutManager as LinearLayoutManager

        // A load without a cursor either keeps the reader's place, when the scroll setting is 2,
        // or jumps to the first inserted row. Either way, the unread marker moves to just after
        // the batch; for example, insertPos 0 with 5 inserted sets it to 5. Only this branch
        // signals that the page has loaded.
        if (pager != null && pager.cursor == null) {
            // カーソルなしでの取得時

            if (TPConfig.getScrollPosAfterAcquiredNewTweets(f.activity) == 2) {
                //  画面上で操作していた分の位置復元
                RecyclerViewUtil.restoreScrollPos(activity, f.mRecyclerView, pos)
                MyLog.ddWithElapsedTime("[{elapsed}ms]: 単純リロードまたは上側データ取得, restored scroll pos", start)
            } else {
                // 挿入位置へ移動
                layoutManager.scrollToPositionWithOffset(insertPos, 0)
                MyLog.ddWithElapsedTime("[{elapsed}ms]: 新着データ取得, moved[$insertPos]", start)
            }

            // 未読位置更新
            f.mLastUnreadItemIndex = insertedNextPos
            MyLog.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[${f.mLastUnreadItemIndex}]", start)
            activity?.onFennoRiaPageLoaded()
        } else {
            // 位置復元
            RecyclerViewUtil.restoreScrollPos(activity, f.mRecyclerView, pos)
            MyLog.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)
        }
    }
}
