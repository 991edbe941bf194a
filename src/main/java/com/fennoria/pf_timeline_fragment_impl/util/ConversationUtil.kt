/*
 * Writes a debug dump of the timeline fragment's status list, one log line per entry with its
 * index and type. Status entries also get the author's screen name, a date or elapsed-time text
 * and the entry id, and one-status-loader entries get their reply target id.
 */
package com.fennoria.pf_timeline_fragment_impl.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.TPDateTimeUtil
import jp.quasatro.util.MyLog

object ConversationUtil {
    fun dumpStatusList(heading: String, f: TimelineFragment) {
        val context = f.requireContext()
        val logger = f.logger
        val list = f.viewModel.mStatusList
        // Read once before the loop so the heading line and every entry line share the same
        // prefix.
        val callerMethodName = MyLog.callerMethodName
        logger.d("$callerMethodName : $heading")
        logger.d("$callerMethodName : status:")
        for ((index, status) in list.withIndex()) {
            // Each cast happens only in the branch whose type matches it, and any other type adds
            // no extra text.
            val extraText = when (status.type) {
                ListData.Type.STATUS -> {
                    " @" + status.castAs<StatusListData>().status?.user?.screenName + " " +
                            TPDateTimeUtil.formatDateTextOrElapsedTime(context, status.castAs<StatusListData>().status?.createdAt) + " " +
                            status.id
                }
                ListData.Type.ONE_STATUS_LOADER -> {
                    " " + status.castAs<OneStatusLoaderListData>().inReplyToStatusId
                }
                else -> {
                    ""
                }
            }
            // For example, a loader at index 0 with reply id 123 logs "[0] -> [ONE_STATUS_LOADER]
            // 123" after the prefix.
            logger.d("$callerMethodName :  [$index] -> [${status.type}]$extraText")
        }
    }
}
