package com.fennoria.pf_tw.util

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment

object TwConversationUtil {
    /**
     * Logs the tab's rows (type, id, indent and the start of the text) under the label, for
     * following how a conversation was put together.
     */
    fun dumpStatusList(label: String, f: LegacyTimelineFragment) {
        val logger = f.logger
        logger.dd { "$label: size[${f.viewModel.statusListSize}]" }
        f.viewModel.mStatusList.forEachIndexed { index, data ->
            val text = (data as? StatusListData)?.status?.text?.take(20)
            logger.dd { " [$index] ${data.type} id[${data.id}] indent[${data.indentLevel}] $text" }
        }
    }
}
