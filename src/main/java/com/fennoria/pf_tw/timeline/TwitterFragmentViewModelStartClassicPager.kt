/*
 * Starts a page fetch for one pager row of a timeline. ScrollPosChooser gives a scroll position,
 * possibly through a dialog. The row is then marked loading and redrawn, and the view model's
 * paneType picks the GraphQL fetcher that receives data.paging.
 */
package com.fennoria.pf_tw.timeline

import android.content.Context

import com.fennoria.core.presenter.ScrollPosChooser
import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.domain.PaneType
import com.fennoria.pf_tw.timeline.fetcher.GraphQLTwitterFetcher
import com.fennoria.pf_tw.timeline.fetcher.GraphQLUserTweetsFetcher
import com.fennoria.pf_tw.timeline.fetcher.HomeTimelineGraphQLFetcher
import com.fennoria.shared_core.util.PagerType

internal suspend fun TwitterFragmentViewModel.startClassicPager(
    context: Context,
    gapRequest: Boolean,
    pagerType: PagerType,
    forceShowGapPositionDialog: Boolean,
    data: PagingListData,
    f: TwTimelineFragment,
    position: Int
) {
    // Get Twitter.com page
    val selectedScrollPos = ScrollPosChooser(context).getOrSelectByDialog(
        gapRequest,
        pagerType,
        forceShowGapPositionDialog
    )
    // A null position means the choice was cancelled, so returning here leaves pagerLoading and
    // the row untouched.
    if (selectedScrollPos == null) {
        logger.dd { "cancel" }
        return
    }

    // now loading...
    data.pagerLoading = true

    // アイコンを更新
    f.notifyPagerItemChanged(position)

    // 呼び出すメソッドを画面分岐
    when (paneType) {
        PaneType.TW_HOME_TIMELINE -> {
            HomeTimelineGraphQLFetcher(f).fetchAsync(data.paging, selectedScrollPos)
        }
        PaneType.TW_USER_TWEET -> {
            GraphQLUserTweetsFetcher(f).fetchAsync(data.paging, selectedScrollPos)
        }
        // TW_LIKE and every unlisted pane share GraphQLTwitterFetcher. Only the home and
        // user-tweet panes get dedicated fetchers.
        PaneType.TW_LIKE -> {
            GraphQLTwitterFetcher(f).fetchAsync(data.paging, selectedScrollPos)
        }
        else -> {
            GraphQLTwitterFetcher(f).fetchAsync(data.paging, selectedScrollPos)
        }
    }
}
