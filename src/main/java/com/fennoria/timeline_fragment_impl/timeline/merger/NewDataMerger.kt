/*
 * Merges a freshly loaded page of statuses into the timeline list held by
 * StatusListOperationDelegate and reports which rows changed. merge first strips the trailing
 * spacer and pager and the top pinned tweet, inserts the results where the delegate says they
 * belong, and lets insertOrReplaceGapPager shift the range and maybe add a gap pager. It then
 * rebuilds or drops the bottom pager, appends a dummy spacer and puts a pinned tweet back on top.
 * The gap-request flag is instance state set during gap handling and copied into each MergeResult.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger

import android.content.Context
import com.fennoria.domain.TabId
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.getType
import com.fennoria.timeline_fragment_impl.usecase.StatusListOperationDelegate
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import twitter4j.Status

class NewDataMerger(
    private val context: Context,
    private val statusListOperator: StatusListOperationDelegate,
    private val logger: MyLogger,
    private val tabId: TabId
) {

    /**
     * Set to true only in the Previous branch of insertOrReplaceGapPager, when rows remain below
     * the loaded range. Nothing in this class sets it back to false, so once set it is reported by
     * every later merge of this instance.
     */
    private var mGapRequest = false

    /**
     * l is the start time used by the elapsed-time logs. status is a new pinned tweet to show on
     * top, or null. The returned range is start-inclusive and end-exclusive.
     */
    fun merge(
        result: List<Status>,
        paging: Paging,
        status: Status?,
        l: Long = System.currentTimeMillis()
    ): MergeResult {
        //
        // データ更新前のステータスリストの修正
        //

        // スペーサーとPagerを一旦削除
        statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("[{elapsed}ms]: remove last pager", l)

        // 直前の固定ツイートを削除する
        val oldTopPinnedTweet = statusListOperator.removeTopPinnedTweet()
        logger.ddWithElapsedTime("[{elapsed}ms]: 固定ツイート削除", l)

        //  挿入位置と件数を求める
        val insertPos = statusListOperator.findInsertPos(result)
        logger.ddWithElapsedTime("[{elapsed}ms]: insert pos[" + insertPos + "]", l)
        // Checked after the pinned tweet and trailing pager are gone, so it is true only when the
        // new rows go after every remaining row.
        val atEnd = statusListOperator.size == insertPos

        //  挿入実行
        val (newCount, skippedCount) = statusListOperator.insertStatusList(result, insertPos)

        //
        // データ更新後のステータスリストの修正
        //

        logger.ddWithElapsedTime("[{elapsed}ms]: loaded, new[" + result.size + "] size[" + statusListOperator.size + "] skipped[" + skippedCount + "]", l)
        var newStartPos = insertPos
        // Exclusive end: with insertPos 10 and newCount 5, the new rows are 10 to 14 and newEndPos
        // is 15. Skipped duplicates are not counted.
        var newEndPos = insertPos + newCount

        //  gap pager の追加
        val result2 = insertOrReplaceGapPager(paging, newStartPos, newEndPos, skippedCount)
        newStartPos = result2.first
        newEndPos = result2.second

        // 最下部再生成の判定

        val pagerType = paging.getType()
        // Example: with paging.count 21 and 18 results appended at the end of a Previous load, 18
        // < 20, so no bottom pager is made.
        if (atEnd && pagerType == PagerType.Previous && result.size < paging.count - 1) {
            // 末尾への追加で件数が足りないなら、最下部ではない
            logger.dd(
                "末尾への追加で件数が足りないのでページャを作らない " +
                        "result[${result.size}], request-count[${paging.count}]"
            )
            statusListOperator.removeLastDummySpacerAndPager()
        } else if (pagerType != PagerType.Normal || result.size >= paging.count - 1) {
            // スペーサーとPagerを再生成
            logger.dd("ページャ再生成")
            statusListOperator.recreateLastPager(context)
        } else {
            // 通常ロードで全件取れなかったので次はないものとする
            logger.dd("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない")
            statusListOperator.removeLastDummySpacerAndPager()
        }
        logger.ddWithElapsedTime("[{elapsed}ms]: paging updated", l)

        // 常にダミースペーサを追加
        statusListOperator.addDummySpacer()
        logger.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", l)

        //
        //  固定ツイート追加
        //
        var startPos = newStartPos
        var endPos = newEndPos
        if (status != null) {
            logger.dd("新しい固定ツイートがあるので挿入する")
            // The new pinned tweet goes above the loaded rows, so both bounds move down by one.
            statusListOperator.insertPinnedTweet(status)
            endPos++
            startPos++
        } else if (oldTopPinnedTweet != null) {
            // 過去ツイート取得時は直前の固定ツイートを戻す
            if (pagerType == PagerType.Previous) {
                logger.dd("過去ツイート取得なので削除した固定ツイートを復元する")
                // The !! throws if the removed pinned row carries no status.
                statusListOperator.insertPinnedTweet(oldTopPinnedTweet.status!!)

                // 1つずらす
                endPos++
                startPos++
            }
        }

        return MergeResult(startPos, endPos, mGapRequest, pagerType)
    }

    /**
     * Returns the new rows' start and end after removing the selected pager. Any gap pager is
     * inserted at the returned end, right after the new rows, and does not move either bound.
     */
    private fun insertOrReplaceGapPager(
        paging: Paging,
        insertPos: Int,
        endPos: Int,
        skippedCount: Int
    ): Pair<Int, Int> {
        // ギャップロードできる前提の判定
        // - リクエストしたcountよりも1件多くロードして、最後の1件が重複扱いなら
        //   まだ残っているとみなす
        var startPos = insertPos
        var endPos1 = endPos
        val tweetGetCount = TPConfig.getTweetGetCount(context)
        // Example: with a configured get count of 20, a request for 21 counts as a
        // duplicate-detecting load. Any other count turns gap pagers off.
        val isDuplicate = paging.count == tweetGetCount + 1
        logger.dd("[{elapsed}ms]: update pager: 重複検出[${if (isDuplicate) "有効" else "無効"}]")
        var needReplacePager = false

        when (paging.getType()) {
            PagerType.Normal -> {
                logger.dd("update pager: type=初期ロード")
            }
            PagerType.Following -> {
                logger.dd("update pager: type=「継続データの取得」")
                // 重複０件かつ重複あり(＝続きがある)の場合
                // ギャップページャを挿入
                if (skippedCount == 0 && isDuplicate) {
                    needReplacePager = true
                }
            }
            PagerType.Previous -> {
                logger.dd("update pager: type=「過去データ取得」または「ギャップ取得」")

                // 選択したページャを削除
                if (statusListOperator.removeSelectedPager(paging, startPos)) {
                    // Removing the selected pager reported true, so the rows from startPos on
                    // moved up by one, and both bounds follow.
                    startPos--
                    endPos1--
                }

                // リストの最後でないなら gap
                if (statusListOperator.size > endPos1 + 1) {
                    // 最下部に達していなければ、次回ギャップロードへ
                    mGapRequest = true
                }

                // スキップ件数が1件以下かつ重複あり(＝続きがある)の場合
                // ギャップページャを挿入
                if (skippedCount <= 1 && isDuplicate) {
                    needReplacePager = true
                }
            }
            PagerType.Invalid -> {
                logger.ww("invalid pager")
            }
        }

        // ギャップロードできる場合は、ギャップロード用のページャを追加する
        if (needReplacePager) {
            statusListOperator.insertGapPager(endPos1, context, tabId)
        }
        return Pair(startPos, endPos1)
    }
}
