/*
 * Writes a debug listing of a timeline list to the logger, one line per row with its index, type
 * and id. Status rows add their heading text, and paging, pager or query rows add the guessed
 * pager type and the raw paging value. Passing a fetched list marks the dump as BEFORE and appends
 * a NEW DATA section listing those statuses; passing null marks it AFTER.
 */
package com.fennoria.timeline_fragment_impl.timeline.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.QueryListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.shared_core.util.guessPagerType
import com.fennoria.shared_core.util.headingText
import jp.quasatro.util.MyLogger
import twitter4j.Status
import java.util.LinkedList

object MergeUtil {

    fun dump(statusList: LinkedList<ListData>, newStatusList: List<Status>?, logger: MyLogger) {
        if (newStatusList != null) {
            logger.dd("===== BEFORE =====")
            logger.dd("status: ${statusList.size}, new[${newStatusList.size}]")
        } else {
            logger.dd("===== AFTER =====")
            logger.dd("status: ${statusList.size}")
        }

        statusList.forEachIndexed { index, status2 ->
            if (status2 is StatusListData) {
                // The wrapped status may be null, in which case the heading prints as null.
                val status = status2.status
                logger.dd("$index: ${status2.type} (${status2.id}) [${status?.headingText()}]")
            } else {
                val sb = StringBuilder()
                // The id's parenthesis is left open so each branch below can close it before
                // adding its own suffix.
                sb.append("$index: ${status2.type} (${status2.id}")
                // The first matching type wins; rows of any other type get only the closing
                // parenthesis.
                if (status2 is PagingListData) {
                    sb.append(") [${status2.paging.guessPagerType}] [${status2.paging}]")
                } else if (status2 is ModernPagingListData) {
                    sb.append(") [${status2.pager.guessPagerType}] [${status2.pager}]")
                } else if (status2 is QueryListData) {
                    sb.append(") [${status2.query.guessPagerType}] [${status2.query}]")
                } else {
                    sb.append(") ")
                }
                logger.dd(sb.toString())
            }
        }

        if (newStatusList != null) {
            logger.dd("----- NEW DATA -----")
            newStatusList.forEachIndexed { index, status ->
                logger.dd("$index:  (${status.id}) [${status.headingText()}]")
            }
        }
    }
}
