/*
 * Collects the did strings of rows that can be looked up in the database, walking a tab record
 * list from a start index until enough of them are found.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import com.fennoria.db_api.model.TabRecordBase
import com.fennoria.domain.RowType

object DBLoaderUtil {
    /**
     * 先頭Nアイテムを、DATABASE検索の対象とする
     */
    fun getDidOfFirstNItem(list: List<TabRecordBase>, start: Int, count: Int): ArrayList<String> {
        val result = arrayListOf<String>()
        var cnt = 0
        for (i in start until list.size) {
            val item = list[i]
            // Only these row types are counted toward the limit, and other rows are skipped
            // without counting.
            when (item.rowType) {
                RowType.STATUS,
                RowType.DM,
                RowType.DM_EVENT,
                RowType.MST_STATUS,
                RowType.MST_NOTIFICATION,
                RowType.MKY_NOTIFICATION,
                RowType.MKY_NOTE -> {
                    result.add(item.did.did)
                    ++cnt
                }
                else -> {
                    // クエリ対象外
                }
            }
            // Example: with start 0 and count 2 over STATUS, an uncounted row and DM, the loop
            // stops at index 2 with two ids.
            if (cnt >= count) break
        }
        return result
    }
}
