/*
 * Starts a previous-or-gap page load for a pager row. It picks a scroll position, possibly through
 * a dialog, then marks the row loading and starts the home timeline fetch.
 */
package com.fennoria.pf_tw.timeline2

import android.content.Context
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_tw.listdata.ModernPagingListData
import com.fennoria.pf_tw.timeline2.fetcher.NativeV2HomeTimelineFetcher
import com.fennoria.shared_core.util.PagerType

internal suspend fun Tw2TimelineFragment.runModernPagerRequest(
    context: Context,
    gapRequest: Boolean,
    forceShowGapPositionDialog: Boolean,
    data: ModernPagingListData,
    position: Int
) {
    val pagePos = ScrollPosChooser(context).getOrSelectByDialog(gapRequest, PagerType.PreviousOrGap, forceShowGapPositionDialog)
    // A null position means the choice was cancelled, so nothing changes.
    if (pagePos == null) {
        logger.dd { "cancel" }
        return
    }

    // The row is marked and redrawn first, so it shows as loading during the fetch.
    data.setPagerLoading(true)
    notifyPagerItemChanged(position)

    NativeV2HomeTimelineFetcher(this, viewModel).fetchAsync(data.pager, pagePos)
}
