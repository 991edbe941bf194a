/*
 * Finds the row to scroll back to from a saved data id, returning -1 when no eligible row matches.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import jp.quasatro.util.MyLogger
import java.util.LinkedList

object RestorePositionDetector {
    fun findRestorePosition(statusList: LinkedList<ListData>, targetDataId: String, logger: MyLogger): Int {
        // A saved id of "0" maps to the top row.
        if (targetDataId == "0") {
            logger.dd("「固定ツイート」が保存されているとみなし、既読位置として 0 を返す")
            return 0
        }
        // 固定ツイートは対象外
        val index = statusList.indexOfFirst {
            // Rows that are not StatusListData are never excluded.
            it.id == targetDataId && (it as? StatusListData)?.pinnedTweet != true
        }
        logger.dd("index[$index], list[${statusList.size}], target[$targetDataId]")
        return index
    }
}
