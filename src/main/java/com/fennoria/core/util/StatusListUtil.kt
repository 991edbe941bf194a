/*
 * Treats a status list as possibly led by a pinned tweet and counts the entries other than that
 * one.
 */
package com.fennoria.core.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import java.util.LinkedList

object StatusListUtil {
    /**
     * Only the first element is checked, so a pinned entry further down gives false.
     */
    fun hasPinnedTweet(statusList: LinkedList<ListData>): Boolean {
        if (statusList.isNotEmpty()) {
            val first = statusList[0]
            if (first is StatusListData) {
                if (first.pinnedTweet) {
                    return true
                }
            }
        }
        return false
    }
    fun countStatusExcludePinnedTweet(statusList: LinkedList<ListData>): Int {
        val hasPinnedTweet = hasPinnedTweet(statusList)
        val size = statusList.size
        // Example: five entries with a pinned one first give 4.
        return if (hasPinnedTweet) size - 1 else size
    }
}
