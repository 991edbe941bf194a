/*
 * Builds the LazyColumn item body for one feed row: it casts the row to its feed type, resolves
 * the feed, logs the composition, decides the pin state and builds click handlers in the calling
 * composition, then returns a lambda that draws the feed with a divider. The caller must pass
 * BsFeedListData, since the cast throws ClassCastException otherwise.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.getFeed
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_bsky.timeline.composable.FeedItem

@Composable
internal fun FeedItemContent(
    listData: ListData,
    index: Int,
    viewModel: BsTimelineFragmentViewModel,
    theme: Theme,
    redrawCount: State<Int>,
    pinnedFeedUri: State<List<String>>,
    items: State<List<ListData>>,
): (@Composable LazyItemScope.() -> Unit) {
    listData as BsFeedListData
    // A row with no feed yields an empty item, skipping the log and the handlers.
    val feed = listData.getFeed() ?: return { }
    LogCompositions(
        msg = "LazyColumn(${listData::class.simpleName}) index[${index}]" +
                ", redrawCount[${redrawCount.value}]"
    )
    // ピン止め済みかチェック
    val isPinned = pinnedFeedUri.value.contains(feed.feed.uri)
    // Keyed on index, viewModel and feed so the handler keeps its identity across recompositions;
    // the BsFeed argument it receives is ignored and the captured feed is sent instead.
    val onClick = remember(index, viewModel, feed) {
        { _: BsFeed -> println("BsTimelineFragmentScreen: onClick($index)"); viewModel.onClickFeed(feed) }
    }
    val onClickPinned = remember(index, viewModel, feed) {
        { _: BsFeed -> println("BsTimelineFragmentScreen: onClickPinned($index)"); viewModel.onClickFeedPinned(feed) }
    }
    return {
        // フィードを1件描画
        FeedItem(
            feed = feed,
            isPinned = isPinned,
            modifier = Modifier,
            onClick = onClick,
            onClickPinned = onClickPinned,
        )
        // 最終項目以外はDivider(区切り線)を描画
        TPComposeUtil.DividerAndSpacer(
            index == items.value.lastIndex,
            theme,
            dummySpacerRatio = viewModel.dummySpacerRatioForCompose,
        )
    }
}
