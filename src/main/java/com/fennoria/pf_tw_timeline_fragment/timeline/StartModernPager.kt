/*
 * Extension on TwitterFragmentViewModel that runs one paging step for a modern paging row. It
 * chooses an after-position, flags the row as loading and redraws it, then starts
 * HomeTimeline2Fetcher with the row's pager and that position.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import android.content.Context
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.HomeTimeline2Fetcher
import com.fennoria.shared_core.util.PagerType

internal suspend fun TwitterFragmentViewModel.startModernPager(
    context: Context,
    gapRequest: Boolean,
    forceShowGapPositionDialog: Boolean,
    data: ModernPagingListData,
    fragment: TwTimelineFragment,
    position: Int
) {
    val chooser = ScrollPosChooser(context)
    // The pager type is fixed to PreviousOrGap here, while the classic path takes it from its
    // caller.
    val afterPos = chooser.getOrSelectByDialog(gapRequest, PagerType.PreviousOrGap, forceShowGapPositionDialog)
    if (afterPos == null) {
        logger.dd("cancel")
        return
    }

    data.pagerLoading = true
    fragment.notifyPagerItemChanged(position)

    when (paneType) {
        PaneType.TW_HOME_TIMELINE -> HomeTimeline2Fetcher(fragment).fetchAsync(data.pager, afterPos)

        else -> {}
    }
}
