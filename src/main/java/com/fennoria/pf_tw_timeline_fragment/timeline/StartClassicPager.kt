/*
 * Extension on TwitterFragmentViewModel that runs one paging step for a classic paging row in the
 * list. It first gets an after-position from ScrollPosChooser, which may ask through a dialog. It
 * then flags the row as loading and redraws it. Finally it starts a fetcher picked by the view
 * model's paneType, handing it the row's paging and the chosen position.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline

import android.content.Context
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_timeline_fragment_impl.presenter.ScrollPosChooser
import com.fennoria.pf_tw_timeline_fragment.TwTimelineFragment
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.ClassicTwitterFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.HomeTimeline1Fetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.LikeFetcher
import com.fennoria.pf_tw_timeline_fragment.timeline.fetcher.UserTweetsFetcher
import com.fennoria.shared_core.util.PagerType

internal suspend fun TwitterFragmentViewModel.startClassicPager(
    context: Context,
    gapRequest: Boolean,
    pagerType: PagerType,
    forceShowGapPositionDialog: Boolean,
    data: PagingListData,
    fragment: TwTimelineFragment,
    position: Int
) {
    val chooser = ScrollPosChooser(context)
    val afterPos = chooser.getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog)
    // A null choice returns before the row is touched, so no loading state is left behind.
    if (afterPos == null) {
        logger.dd("cancel")
        return
    }

    data.pagerLoading = true
    fragment.notifyPagerItemChanged(position)

    when (paneType) {
        PaneType.TW_LIKE -> LikeFetcher(fragment).fetchAsync(data.paging, afterPos)
        PaneType.TW_USER_TWEET -> UserTweetsFetcher(fragment).fetchAsync(data.paging, afterPos)
        PaneType.TW_HOME_TIMELINE -> HomeTimeline1Fetcher(fragment).fetchAsync(data.paging, afterPos)
        else -> {
            ClassicTwitterFetcher(fragment).fetchAsync(data.paging, afterPos)
        }
    }
}
