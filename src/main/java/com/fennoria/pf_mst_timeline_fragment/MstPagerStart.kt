/*
 * Starts loading the items behind one pager row of a Mastodon timeline. It first picks a scroll
 * position, possibly by asking the user in a dialog, and then hands off to the fetcher that
 * matches the pane type. Before fetching, it marks the row as loading and refreshes only that row.
 * Search panes use the current search text, and any pane without a fetcher just logs an error.
 */
package com.fennoria.pf_mst_timeline_fragment

import android.content.Context
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_mst_timeline_fragment.fetcher.MastodonFetcher
import com.fennoria.pf_mst_timeline_fragment.search.usecase.MstSearchFetcher
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.shared_core.util.PagerType

suspend fun MstTimelineFragment.startMstPagerBody(
    context: Context,
    gapRequest: Boolean,
    pagerType: PagerType,
    forceShowGapPositionDialog: Boolean,
    data: MstPagerListData,
    position: Int
) {
    // A null result means the dialog was cancelled, so the row is not marked as loading and no
    // fetch starts.
    val scrollPos = ScrollPosChooser(context)
        .getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog)
        ?: run {
            logger.dd("cancel")
            return
        }

    when (paneType) {
        PaneType.MST_HOME_TIMELINE,
        PaneType.MST_PUBLIC_TIMELINE,
        PaneType.MST_LOCAL_TIMELINE,
        PaneType.MST_BOOKMARK,
        PaneType.MST_FAVORITE,
        PaneType.MST_PERSONAL_TIMELINE,
        PaneType.MST_EMOJI_REACTIONS,
        PaneType.MST_LIST,
        PaneType.MST_USER_TOOTS,
        PaneType.MST_USER_PINNED_TOOTS -> {
            data.pagerLoading = true
            notifyPagerItemChanged(position)
            MastodonFetcher(this).fetchAsync(data.pager, scrollPos)
        }
        PaneType.MST_SEARCH -> {
            // With no search text, the row is left as it is and no request is sent.
            searchText?.let { query ->
                logger.dd("query: [$query]")
                data.pagerLoading = true
                notifyPagerItemChanged(position)
                MstSearchFetcher(this, scrollPos).fetchAsync(query, data.pager.range)
            }
        }
        else -> {
            logger.ee("未サポートです")
        }
    }
}
