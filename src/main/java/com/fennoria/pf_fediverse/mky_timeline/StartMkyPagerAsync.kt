/*
 * Starts a fetch for one pager item after settling the scroll position type, possibly through a
 * dialog. The item is marked loading and its row refreshed before MisskeyFetcher receives the
 * pager.
 */
package com.fennoria.pf_fediverse.mky_timeline

import android.content.Context
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_fediverse.mky_timeline.fetcher.MisskeyFetcher
import com.fennoria.shared_core.util.PagerType

internal suspend fun MkyTimelineFragment.startMkyPagerAsync(
    context: Context,
    gapRequest: Boolean,
    pagerType: PagerType,
    forceShowGapPositionDialog: Boolean,
    data: MkyPagerListData,
    position: Int
) {
    val scrollPosType = ScrollPosChooser(context).getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog)
    // A null choice ends the call before any state changes, so the item is never left marked
    // loading.
    if (scrollPosType == null) {
        logger.dd { "cancel" }
        return
    }
    when (paneType) {
        PaneType.MKY_SEARCH ->
            logger.dd { "他のFragmentで実装済み" }
        else -> {
            // Panes outside the refresh-supported set only log an error and leave the item
            // untouched.
            if (isRefreshSupportedPaneType(paneType)) {
                data.pagerLoading = true
                notifyPagerItemChanged(position)
                MisskeyFetcher(this).fetchAsync(data.pager, scrollPosType)
            } else {
                logger.ee("未サポートです")
            }
        }
    }
}
