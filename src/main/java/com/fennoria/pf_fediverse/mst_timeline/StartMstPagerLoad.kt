/*
 * Starts an async pager load for the pager item at position in a timeline pane. A scroll position
 * type is chosen first, possibly through a dialog. Search panes with a search text and
 * refresh-supported panes then get their item marked as loading and notified before the matching
 * fetcher runs.
 */
package com.fennoria.pf_fediverse.mst_timeline

import android.content.Context
import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_fediverse.mst_search.usecase.MstSearchFetcher
import com.fennoria.pf_fediverse.mst_timeline.fetcher.MastodonFetcher
import com.fennoria.shared_core.util.PagerType

suspend fun MstTimelineFragment.startMstPagerLoad(
    context: Context,
    gapRequest: Boolean,
    pagerType: PagerType,
    forceShowGapPositionDialog: Boolean,
    data: MstPagerListData,
    position: Int
) {
    val scrollPosChooser = ScrollPosChooser(context)
    // A null choice means the dialog was cancelled, so nothing is marked as loading and no fetch
    // starts.
    val scrollPosType = scrollPosChooser.getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog) ?: run {
        logger.dd { "cancel" }
        return
    }

    when (paneType) {
        // A search pane whose searchText is null does nothing at all.
        PaneType.MST_SEARCH -> {
            (searchText)?.let {
                logger.dd { "query: [${it}]" }
                data.pagerLoading = true
                notifyPagerItemChanged(position)
                MstSearchFetcher(this, scrollPosType).fetchAsync(it, data.pager.range)
            }
        }
        else -> {
            if (isRefreshSupportedPaneType(paneType)) {
                data.pagerLoading = true
                notifyPagerItemChanged(position)
                MastodonFetcher(this).fetchAsync(data.pager, scrollPosType)
            } else {
                // Other pane types only log an error, and the item is never marked as loading.
                logger.ee("未サポートです")
            }
        }
    }

}
