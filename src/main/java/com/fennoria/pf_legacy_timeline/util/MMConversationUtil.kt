/*
 * Logs the status list held by a LegacyTimelineFragment's view model for debugging. It writes the
 * heading, a "status:" line, then one line per row in list order. Misskey note and Mastodon status
 * rows also show the author handle, the creation time as formatted by TPFediverseDateTimeUtil, and
 * the row id, while other rows show only index and type.
 */
package com.fennoria.pf_legacy_timeline.util

import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import jp.quasatro.util.MyLog

/**
 * The Mastodon/Misskey conversation screens' debug dump, as ConversationUtil's for Twitter: one line
 * per row of the fragment's status list, prefixed by the calling method's name.
 */
object MMConversationUtil {
    fun dumpStatusList(heading: String, f: LegacyTimelineFragment) {
        val context = f.context
        val logger = f.logger
        val list = f.viewModel.mStatusList
        // Read once before the loop, so every line of one dump carries the same caller name.
        val callerMethodName = MyLog.callerMethodName
        logger.d("$callerMethodName : $heading")
        logger.d("$callerMethodName : status:")
        for ((index, status) in list.withIndex()) {
            val extraText = when (status.type) {
                ListData.Type.MKY_NOTE -> {
                    // A null note or user prints as the text null in the handle, since Kotlin
                    // string concatenation accepts null.
                    val note = status.castAs(MkyNoteListData::class.java).note
                    " @" + note?.user?.getScreenNameWithHost() + " " +
                        TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, note?.createdAt) + " " +
                        status.id
                }
                ListData.Type.MST_STATUS -> {
                    val toot = status.castAs(MstStatusListData::class.java).status
                    " @" + toot?.account?.acct + " " +
                        TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, toot?.createdAt) + " " +
                        status.id
                }
                else -> ""
            }
            // The two spaces before the index set the rows apart from the heading lines.
            logger.d("$callerMethodName :  [$index] -> [${status.type}]$extraText")
        }
    }
}
