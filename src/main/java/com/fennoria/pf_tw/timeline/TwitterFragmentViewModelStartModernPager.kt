/*
 * Follows the classic pager flow for ModernPagingListData, but always requests a
 * PagerType.PreviousOrGap position and hands data.pager to a fetcher.
 */
package com.fennoria.pf_tw.timeline

import android.content.Context

import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_tw.timeline.fetcher.HomeTimeline2Fetcher
import com.fennoria.shared_core.util.PagerType

suspend fun TwitterFragmentViewModel.startModernPager(
    context: Context,
    gapRequest: Boolean,
    forceShowGapPositionDialog: Boolean,
    data: ModernPagingListData,
    f: TwTimelineFragment,
    position: Int
) {
    // Get Twitter.com page
    val selectedScrollPos = ScrollPosChooser(context).getOrSelectByDialog(
        gapRequest,
        PagerType.PreviousOrGap,
        forceShowGapPositionDialog
    )
    if (selectedScrollPos == null) {
        logger.dd { "cancel" }
        return
    }

    // now loading...
    data.pagerLoading = true

    // update icon
    f.notifyPagerItemChanged(position)

    // Only TW_HOME_TIMELINE starts a fetch here. For other panes the row stays marked loading and
    // nothing else happens.
    when (paneType) {
        PaneType.TW_HOME_TIMELINE -> {
            val fetcher = HomeTimeline2Fetcher(f)
            fetcher.fetchAsync(data.pager, selectedScrollPos)
        }
        else -> {}
    }
}
