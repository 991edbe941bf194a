/*
 * Merges a fetched page of tweets into the fragment's status list, then keeps pager rows, the
 * bottom spacer, scroll position and unread marker consistent. reflectNewDataToList drives one
 * pass. It drops the trailing spacer and pager, finds the insert position by tweet ID, inserts
 * only IDs not in mLoadedIdSet, fixes pagers, re-adds the spacer, notifies the adapter and adjusts
 * scrolling. mSkippedCount and mGapRequest are reset and filled during that pass, so they describe
 * only the latest call.
 */
package com.fennoria.timeline_fragment.timeline.usecase

import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status

class NewDataReflector(val mFragment: TimelineFragment) {

    // 過去データ取得時にページャより後ろにまだ項目が残っていたか?
    // (trueのときはギャップを埋めたということ)
    var mGapRequest = false
    /**
     * Counts fetched tweets that insertResult dropped because their ID was already loaded.
     * updatePager reads it as skipped.
     */
    var mSkippedCount = 0
    /**
     * Returns the index of the first STATUS row whose ID is at most the anchor ID, or the list
     * size if there is none. The anchor is the first result's ID; if that is already loaded, it is
     * the first later unloaded ID. Example: row IDs 50, 40, 30 with anchor 45 give position 1. A
     * non-Status page gives 0.
     */
    private fun findInsertPos(result: List<*>): Int {
        if (result.isEmpty()) {
            // 空の場合のことは考慮しない
            return 0
        }

        var insertPosSearchId: Long = 0
        val obj = result[0]
        val size = mFragment.mStatusList.size
        if (obj is Status) {
            insertPosSearchId = obj.getId()
            if (mFragment.mLoadedIdSet.contains(insertPosSearchId)) {
                // 重複分がある場合はスキップする
                MyLog.dd("searching new data")
                var i = 1 //2番目から
                val ii = result.size
                while (i < ii) {
                    val resultdat = result[i]
                    if (resultdat is Status) {
                        if (!mFragment.mLoadedIdSet.contains(resultdat.getId())) {
                            // まだ読み込んでいないID発見、今回の挿入位置計算に利用する
                            insertPosSearchId = resultdat.getId()
                            MyLog.dd("found new data[$insertPosSearchId]")
                            break
                        }
                    }
                    i++
                }
            }
            MyLog.dd("first result id[$insertPosSearchId]")

            // 検索IDと同じか古いツイートの位置を探す
            for (pos in 0 until size) {
                val dat = mFragment.mStatusList[pos] as ListData
                if (dat.type == ListData.Type.STATUS) {
                    // マージンを除外
                    val id = dat.id
                    if (id != -1L) {
                        if (id <= insertPosSearchId) {
                            // Pagerではなく、result先頭のIDより小さいIDを見つけたら、そこが挿入位置
                            MyLog.dd("resolved insert pos[$pos]")
                            return pos
                        }
                    }
                }
            }
            return size
        }
        return 0
    }

    /**
     * Inserts each unloaded Status at insertPos + insertedCount, so the results keep their order.
     * Each inserted ID is added to mLoadedIdSet, which also drops repeats within the page.
     * Example: five results with two already loaded insert three rows and add 2 to mSkippedCount.
     */
    private fun insertResult(result: List<*>, insertPos: Int): Int {
        var insertedCount = 0
        if (result.isEmpty()) {
            // 空の場合のことは考慮しない
            return 0
        }
        if (result[0] is Status) {
            for (obj in result) {
                val resultData = obj as Status
                if (mFragment.mLoadedIdSet.contains(resultData.getId())) {
                    MyLog.dd("重複[" + resultData.getText() + "][" + resultData.getId() + "]")

                    // 既に読み込んだ範囲の場合は次のIDへ
                    mSkippedCount++
                    continue
                }

                // 読み込んでいなければ挿入リストに追加する
                val newStatusData = StatusListData(resultData.getId(), resultData)
                mFragment.mStatusList.add(insertPos + insertedCount, newStatusData)
                mFragment.mLoadedIdSet.add(resultData.getId())

                // 次の追加位置は+1
                insertedCount++
            }
        }

        // 新規に読み込んだ項目数を返す
        return insertedCount
    }

    /**
     * @param reqPagingInfo   このリクエストで使用したPagingInfo
     * @param elemCount       新規データを挿入した直後の位置
     * @param startPos        新規データの挿入位置
     */
    private fun removeSelectedPager(reqPagingInfo: Paging, elemCount: Int, startPos: Int): Int {
        var elemCount = elemCount
        val size = mFragment.mStatusList.size
        // The search starts five rows above startPos, clamped to 0. It removes only the first
        // PAGER row whose paging object is reqPagingInfo itself, compared by identity. With no
        // match, elemCount comes back unchanged.
        var i = startPos - 5 //直前あたりを検索
        if (i < 0) {
            i = 0
        }
        while (i < size) {
            val listData = mFragment.mStatusList[i] as ListData
            if (listData.type != ListData.Type.PAGER) {
                i++
                continue  // not pager
            }
            if (listData.castAs(PagingListData::class.java).paging !== reqPagingInfo) {
                i++
                continue  // not matched pager
            }
            MyLog.dd("押下したページャの削除, id[" + listData.id + "]")
            mFragment.mStatusList.removeAt(i)
            elemCount--
            val recordId = listData.recordId
            val activity = mFragment.activity
            // The stored tab record is deleted only if the row has a record ID and the fragment
            // still has an activity.
            if (recordId != -1L && activity != null) {
                mFragment.tabRepository.deleteTabRecord(recordId)
            }
            break
        }
        return elemCount
    }

    // Paging情報を更新
    private fun updatePager(reqPagingInfo: Paging, elemCount: Int, startPos: Int, skipped: Int): Int {
        // 設定の取得件数+1でリクエストしていれば重複検出が有効
        var elemCount = elemCount
        // Duplicate detection is on only when the request count is one more than the setting.
        // Example: a setting of 20 enables it only for count 21.
        val pref_tweetCount = TPConfig.getTweetGetCount(mFragment.activity)
        val pager_count = reqPagingInfo.count
        val duplicationFound = if (pager_count == pref_tweetCount + 1) true else false
        MyLog.dd("[{elapsed}ms]: update pager: 重複検出[" + (if (duplicationFound) "有効" else "無効") + "]")
        val pager_sinceId = reqPagingInfo.sinceId
        val pager_maxId = reqPagingInfo.maxId
        // With both IDs at -1, the request is an initial load and pagers are left alone.
        if (pager_sinceId == -1L) { //maxId指定(過去データ取得またはギャップ取得)
            if (pager_maxId == -1L) {
                MyLog.dd("update pager: type=初期ロード")
                return elemCount
            }

            // このpagerを削除する, smart update
            MyLog.dd("update pager: type=「過去データ取得」または「ギャップ取得」")

            // 対象のPagerを挿入位置付近から検索して削除する
            elemCount = removeSelectedPager(reqPagingInfo, elemCount, startPos)
            // More than one row after the new data means older tweets remain below, so the request
            // filled a gap. Example: size 30 with elemCount 20 sets mGapRequest.
            if (mFragment.mStatusList.size > elemCount + 1) {
                mGapRequest = true
            }

            // 「重複なし」の場合には一番下に達したと見なしてページャを作成しない。
            if (skipped > 1) {
                return elemCount
            }
            if (!duplicationFound) {
                return elemCount
            }
        } else {
            // A request with both sinceId and maxId set adds no pager.
            if (pager_maxId != -1L) {
                MyLog.ww("invalid pager")
                return elemCount
            }

            // 継続データの取得
            MyLog.dd("update pager: type=「継続データの取得」")

            // 既存データとの重複があればつながったと見なしてPagerは作らない
            if (skipped != 0) {
                return elemCount
            }
            if (!duplicationFound) {
                return elemCount
            }
        }

        // 新規データの直後に「さらに読み込む」を追加する
        mFragment.insertBetweenPaging(elemCount)
        return elemCount
    }

    /**
     * Synchronized on this reflector, so two calls on the same instance do not interleave their
     * edits to the list and the loaded-ID set.
     */
    @Synchronized
    fun reflectNewDataToList(
        result: List<*>?,
        reqPagingInfo: Paging?,
        reqQuery: Query?
    ) {
        // 安全のためmAdapterがnullなら動作しない
        if (mFragment.mAdapter == null) {
            MyLog.ww("mAdapter is null")
            return
        }

        // resultがnullなら読み込みエラー
        if (result == null) {
            // Clears the loading state of every PAGER row and leaves the list unchanged.
            mFragment.setAllPagerObjectsNotLoading(ListData.Type.PAGER)
            return
        }
        // The scroll position is captured before any rows change, so a later restore returns to
        // what the user was viewing.
        val viewPosition = RecyclerViewUtil.getScrollInfo(mFragment.mRecyclerView)
        val startMsec = System.currentTimeMillis()

        // 末尾にあるダミーのスペーサーとページャを一旦削除する
        mFragment.removeLastDummySpacerAndPager()
        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", startMsec)

        // 挿入位置を決定する
        val insertPos = findInsertPos(result)
        MyLog.ddWithElapsedTime("[{elapsed}ms]: insert pos[$insertPos]", startMsec)

        // 末尾への追加(Pagerの置き換え)か 挿入(間に割り込み)かを判定する
        val insertAtEnd = mFragment.mStatusList.size == insertPos
        // insertAtEnd must be taken before insertResult grows the list. mSkippedCount is reset
        // because insertResult only increments it.
        mSkippedCount = 0
        // Example: insertPos 3 with 4 new tweets gives newRowIdx 7, the row just after the
        // inserted block.
        var newRowIdx = insertPos + insertResult(result, insertPos)
        MyLog.ddWithElapsedTime(
            "[{elapsed}ms]: loaded, new[" + result.size + "] size[" + mFragment.mStatusList.size
                    + "] skipped[" + mSkippedCount + "]", startMsec
        )

        // Pagerを削除・再構成する
        mGapRequest = false
        // mGapRequest is cleared just above, so only this call's updatePager can set it. The
        // returned index accounts for any removed pager.
        newRowIdx = if (reqPagingInfo != null) {
            updatePager(reqPagingInfo, newRowIdx, insertPos, mSkippedCount)
        } else {
            newRowIdx
        }
        if (mFragment.paneInfo.type === PaneType.SEARCH) {
            // 検索：検索クエリを表示するための行を挿入
            if (reqQuery != null) {
                mFragment.mStatusList.add(QueryListData(reqQuery))
            }
        } else if (reqPagingInfo == null) {
            MyLog.dd("ページャ生成処理スキップ")
        } else if (insertAtEnd
            && reqPagingInfo.sinceId == -1L
            && reqPagingInfo.maxId != -1L
            && result.size < reqPagingInfo.count - 1
        ) {
            // 末尾への過去データ取得でリクエスト件数に満たなかったときは次ページがないと見なしページャを出さない
            MyLog.dd(
                "末尾への追加で件数が足りないのでページャを作らない result[" + result.size
                        + "], request-count[" + reqPagingInfo.count + "]"
            )
            // Example: an older-data request with count 21 that returns 15 tweets removes the
            // trailing pager.
            mFragment.removeLastDummySpacerAndPager()
        } else if (reqPagingInfo.sinceId == -1L && reqPagingInfo.maxId == -1L
            && result.size < reqPagingInfo.count - 1
        ) {
            // 通常ロードで件数が足りないのでページャを作らない
            MyLog.dd("通常ロードで件数が足りないのでページャを作らない")
            mFragment.removeLastDummySpacerAndPager()
        } else {
            MyLog.dd("ページャ再生成")
            mFragment.resetLastPager()
        }
        MyLog.ddWithElapsedTime("[{elapsed}ms]: paging updated", startMsec)

        // 最下段のマージン(スペーサー)を追加
        mFragment.addDummySpacer()
        MyLog.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", startMsec)

        // UI更新
        if (mFragment.mAdapter != null) {
            MyLog.ddWithElapsedTime("[{elapsed}ms]: notify", startMsec)
            mFragment.mAdapter?.notifyDataSetChanged()
        } else {
            MyLog.wWithElapsedTime(
                "reflectNewDataToList[{elapsed}ms]: mAdapter is null",
                startMsec
            )
        }
        val activity: FennoRiaInterface? = mFragment.fennoRiaActivity

        // 更新後の表示位置を調整する
        val llm = mFragment.mRecyclerView.layoutManager as LinearLayoutManager
        val msg: String
        // Gap fills use their own setting. Value 2 scrolls to the last new tweet with a 38 dp
        // offset; any other value restores the saved position.
        if (mGapRequest) {
            val newTweetScrollPos = TPConfig.getScrollPosAfterAcquiredGapTweets(mFragment.activity)
            if (newTweetScrollPos == 2) {
                // 新規データの最後まで移動
                val moveToPos = newRowIdx - 1
                val yOffsetPx = TkUtil.dipToPixel(mFragment.activity, 38)
                llm.scrollToPositionWithOffset(moveToPos, yOffsetPx)
                msg = "[{elapsed}ms]: gap, moved to last pos in new tweets[$moveToPos][$yOffsetPx]"
            } else {
                // 前回の位置に復帰
                RecyclerViewUtil.restoreScrollPos(activity, mFragment.mRecyclerView, viewPosition)
                msg = "[{elapsed}ms]: gap, restored scroll pos"
            }
        } else if (reqPagingInfo != null && reqPagingInfo.maxId == -1L) {
            val newTweetScrollPos = TPConfig.getScrollPosAfterAcquiredNewTweets(mFragment.activity)
            if (newTweetScrollPos == 2) {
                // 前回の位置に復帰
                // 新しいツイートを取得しても現在位置を維持する
                RecyclerViewUtil.restoreScrollPos(activity, mFragment.mRecyclerView, viewPosition)
                msg = "[{elapsed}ms]: 単純リロードまたは上側データ取得, restored scroll pos"
            } else {
                // 取得した位置(挿入した先頭)に移動する
                llm.scrollToPositionWithOffset(insertPos, 0)
                msg = "[{elapsed}ms]: 新着データ取得, moved[$insertPos]"
            }
        } else {
            // 前回の位置に復帰
            // 新しいツイートを取得しても現在位置を維持する
            RecyclerViewUtil.restoreScrollPos(activity, mFragment.mRecyclerView, viewPosition)
            msg = "[{elapsed}ms]: restored scroll pos"
        }
        MyLog.ddWithElapsedTime(msg, startMsec)
        if (reqPagingInfo != null) {
            val sinceId = reqPagingInfo.sinceId
            // The unread marker moves to just below the new rows, and the activity is notified,
            // only for requests without maxId or for gap fills with sinceId -1.
            if (reqPagingInfo.maxId == -1L || sinceId == -1L && mGapRequest) {
                // 未読位置更新(先頭または途中への追加のみ)
                mFragment.mLastUnreadItemIndex = newRowIdx
                MyLog.ddWithElapsedTime(
                    "[{elapsed}ms]: 未読位置更新[" + mFragment.mLastUnreadItemIndex + "]",
                    startMsec
                )

                // ページ読み込み完了通知
                activity?.onFennoRiaPageLoaded()
            }
        }
    }
}
