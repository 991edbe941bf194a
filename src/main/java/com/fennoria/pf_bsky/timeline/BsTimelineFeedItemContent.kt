/*
 * Draws one feed row of the Bluesky timeline's lazy list. The object is built with the row's
 * ListData, its index and shared screen state, and Compose calls invoke with the item scope,
 * composer and change flags. invoke takes the feed out of the list data and emits nothing when
 * there is none. Otherwise it remembers two click handlers that forward to the screen listener,
 * draws FeedItem with a pinned flag and adds a divider. The row counts as pinned when the feed's
 * URI appears in pinnedFeedUris.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.fennoria.core_bsky.BsFeedListData
import com.fennoria.core_bsky.getFeed
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_bsky.timeline.compose.FeedItem
import jp.quasatro.util.MyLog

/**
 * redrawCount and pinnedFeedUris are held as State, so reading their value inside invoke ties this
 * row's recomposition to changes in them. items is used only for its size, to spot the last row.
 */
internal class BsTimelineFeedItemContent(
    private val listData: ListData,
    private val index: Int,
    private val listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListenerImpl,
    private val items: List<ListData>,
    private val theme: Theme,
    private val viewModel: BsTimelineFragmentViewModel,
    private val redrawCount: State<Int>,
    private val pinnedFeedUris: State<List<String>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip when nothing has changed since the last composition
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1311633924, changed, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BsTimelineFragmentScreen.kt:362)")
            }
            // The cast throws if the row is not BsFeedListData, so the caller must use this class
            // only for feed rows. A null feed ends the item with nothing drawn.
            val feed = (listData as BsFeedListData).getFeed()
            if (feed == null) {
                // The trace is closed before the early return so that start and end calls stay
                // paired.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], redrawCount[${redrawCount.value}]", composer, 0)
            // Plain membership test on URI strings: an empty pinned list makes every row unpinned.
            val isPinned = feed.feed.uri in pinnedFeedUris.value

            // Click handlers are remembered until index, listener or feed change
            composer.startReplaceableGroup(-2104068174)
            // Uses non-short-circuit or so that every changed call runs and keeps its slot, giving
            // the same slot layout on every pass.
            val clickChanged = composer.changed(index) or composer.changedInstance(listener) or composer.changedInstance(feed)
            var onClick = composer.rememberedValue()
            // On first composition rememberedValue returns Composer.Empty, so the lambda is always
            // built once.
            if (clickChanged || onClick == Composer.Empty) {
                // The BsFeed argument is ignored; the feed captured at build time is passed to the
                // listener, and the index is logged.
                onClick = { it: BsFeed ->
                    MyLog.dd("onClick($index)")
                    listener.onClickFeed(feed)
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-2104060866)
            val longClickChanged = composer.changed(index) or composer.changedInstance(listener) or composer.changedInstance(feed)
            var onLongClick = composer.rememberedValue()
            if (longClickChanged || onLongClick == Composer.Empty) {
                // Long press reports the feed to onClickFeedPinned, while a normal click goes to
                // onClickFeed.
                onLongClick = { it: BsFeed ->
                    MyLog.dd("onClickPinned($index)")
                    listener.onClickFeedPinned(feed)
                }
                composer.updateRememberedValue(onLongClick)
            }
            composer.endReplaceableGroup()

            FeedItem(
                feed,
                isPinned,
                Modifier,
                onClick as (BsFeed) -> Unit,
                onLongClick as (BsFeed) -> Unit,
                composer,
                384,
                0,
            )
            // Marks the last row: with 10 items, index 9 gives true and every other index gives
            // false.
            TPComposeUtil.DividerAndSpacer(
                index == items.size - 1, theme, viewModel.dummySpacerRatioForCompose, composer, TPComposeUtil.`$stable` shl 9
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
