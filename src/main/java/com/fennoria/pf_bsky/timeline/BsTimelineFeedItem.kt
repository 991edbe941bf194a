/*
 * Draws one feed row of a Bluesky feed list, together with its pinned mark. The row is cast to a
 * feed entry and returns empty when the feed is null. Otherwise FeedItem draws it, and its click
 * and pinned-click are forwarded with the feed to the screen listener. The shared divider and
 * spacer follow, with the divider shown only on the last item.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.feed
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.compose.FeedItem
import jp.quasatro.util.MyLog

internal class BsTimelineFeedItem(
    private val listData: ListData,
    private val index: Int,
    private val listener: BsTimelineViewModel.ScreenListenerImpl,
    private val items: List<ListData>,
    private val theme: Theme,
    private val viewModel: BsTimelineViewModel,
    private val redrawCountState: State<Int>,
    private val pinnedFeedUrisState: androidx.compose.runtime.State<List<String>>,
) {
    @Composable
    fun invoke() {
        listData as BsFeedListData
        val feed = listData.feed ?: return
        LogCompositions(
            msg = "LazyColumn(${listData::class.simpleName}) " +
                "index[$index], redrawCount[${redrawCountState.value}]",
        )
        // Reading the pinned URI list through this delegate makes the row read that state, so a
        // change to the list can recompose it and update isPinned.
        val pinnedUris by pinnedFeedUrisState
        // A linear membership test on the feed's URI, true only when pinnedUris holds that exact
        // string.
        val isPinned = feed.feed.uri in pinnedUris
        FeedItem(
            feed = feed,
            isPinned = isPinned,
            modifier = Modifier,
            onClick = {
                MyLog.dd("onClick($index)")
                listener.onClickFeed(feed)
            },
            onClickPinned = {
                MyLog.dd("onClickPinned($index)")
                listener.onClickFeedPinned(feed)
            },
        )

        // スペーサー
        TPComposeUtil.DividerAndSpacer(
            showDivider = (index == items.lastIndex),
            theme = theme,
            dummySpacerRatioForCompose = viewModel.getDummySpacerRatioForCompose()
        )
    }
}
