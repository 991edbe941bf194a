/*
 * Treats a pinnedTweet StatusListData at the head of the list as pinned, and counts the entries
 * after it.
 */
package com.fennoria.core_tw.util

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

object StatusListUtil {
    fun hasPinnedTweet(statusList: LinkedList<ListData>): Boolean {
        if (statusList.isEmpty()) return false
        val listData = statusList[0]
        return listData is StatusListData && listData.pinnedTweet
    }

    fun countStatusExcludePinnedTweet(statusList: LinkedList<ListData>): Int {
        // Only index 0 is checked; for example, [pinned, a, b] gives 2.
        val offset = if (hasPinnedTweet(statusList)) 1 else 0
        return statusList.size - offset
    }
}
