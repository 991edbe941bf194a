/*
 * Merges a page of search results into the list held by StatusListOperationDelegate. It removes
 * the trailing spacer and pager, inserts the results where the delegate says they belong, and
 * appends a query pager when a next query exists or an open-official-app button when it does not.
 * It then appends the dummy spacer and returns the exclusive end of the new rows.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger

import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.timeline_fragment_impl.usecase.StatusListOperationDelegate
import jp.quasatro.util.MyLogger
import twitter4j.Query
import twitter4j.Status

class NewDataMergerForSearch(
    private val statusListOperator: StatusListOperationDelegate,
    private val logger: MyLogger
) {

    /**
     * l is the start time for the elapsed-time logs. query is the query for the next page, or null
     * when there is none.
     */
    fun merge(
        l: Long,
        result: List<Status>,
        query: Query?
    ): Int {
        //
        // データ更新前のステータスリストの修正
        //

        // スペーサーとPagerを一旦削除
        statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("[{elapsed}ms]: remove last pager", l)

        //  挿入位置と件数を求める
        val insertPos = statusListOperator.findInsertPos(result)
        logger.ddWithElapsedTime("[{elapsed}ms]: insert pos[$insertPos]", l)

        //  挿入実行
        val (newCount, skippedCount) = statusListOperator.insertStatusList(result, insertPos)

        //
        // データ更新後のステータスリストの修正
        //

        logger.ddWithElapsedTime("[{elapsed}ms]: loaded, new[" + result.size + "] size[" + statusListOperator.size + "] skipped[" + skippedCount + "]", l)
        // Example: insertPos 3 and newCount 7 give 10. Skipped duplicates are not counted.
        val newEndPos = insertPos + newCount

        // 最後に検索ページャを追加する

        // 検索ページャを追加
        if (query != null) {
            // Added after the new rows and before the dummy spacer, so the spacer stays the last
            // row.
            statusListOperator.add(QueryListData(query))
        } else {
            // 次の検索クエリがなければ公式アプリで開くボタンを表示する
            statusListOperator.add(FunctionButtonListData(FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP))
        }
        logger.ddWithElapsedTime("[{elapsed}ms]: paging updated", l)

        // 常にダミースペーサを追加
        statusListOperator.addDummySpacer()
        logger.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", l)

        return newEndPos
    }
}
