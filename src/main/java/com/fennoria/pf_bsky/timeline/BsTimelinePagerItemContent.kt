/*
 * Draws the pager row of the Bluesky timeline's lazy list. invoke reads the row's pagerLoading
 * flag and remembers a click and a long-click handler. Both handlers report the row, cast to
 * BsPagerListData, to the screen listener. It hands the flag, the theme and the handlers to
 * UniversalPager and then adds a divider. Unlike the other row types, this one has no null check
 * and always draws.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalPager
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

/**
 * Holds no State other than redrawCount, so apart from that counter the row recomposes only when
 * its parent passes new values.
 */
internal class BsTimelinePagerItemContent(
    private val listData: ListData,
    private val index: Int,
    private val theme: Theme,
    private val listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListenerImpl,
    private val items: List<ListData>,
    private val viewModel: BsTimelineFragmentViewModel,
    private val redrawCount: State<Int>,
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
                traceEventStart(280172707, changed, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BsTimelineFragmentScreen.kt:387)")
            }
            LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], redrawCount[${redrawCount.value}]", composer, 0)
            // pagerLoading is read from the ListData base type, so no cast is needed to get it.
            val pagerLoading = listData.pagerLoading

            // Click handlers are remembered until listener or listData change
            composer.startReplaceableGroup(-2104033677)
            // The handlers are keyed on listener and listData only. The index is not captured, so
            // a row that only moves keeps its lambdas.
            val clickChanged = composer.changedInstance(listener) or composer.changedInstance(listData)
            var onClick = composer.rememberedValue()
            // rememberedValue is Composer.Empty on first composition, so a handler is always built
            // the first time.
            if (clickChanged || onClick == Composer.Empty) {
                // The cast to BsPagerListData runs only when the click happens, so a wrong row
                // type fails at click time, not while drawing.
                onClick = { listener.onClickPager(listData as BsPagerListData) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(-2104028457)
            val longClickChanged = composer.changedInstance(listener) or composer.changedInstance(listData)
            var onLongClick = composer.rememberedValue()
            if (longClickChanged || onLongClick == Composer.Empty) {
                // Long press goes to onLongClickPager, kept apart from the normal click.
                onLongClick = { listener.onLongClickPager(listData as BsPagerListData) }
                composer.updateRememberedValue(onLongClick)
            }
            composer.endReplaceableGroup()

            // Both handlers are cast back from Any? to () -> Unit before UniversalPager gets them.
            UniversalPager(
                pagerLoading,
                theme,
                onClick as () -> Unit,
                onLongClick as () -> Unit,
                composer,
                0,
            )
            // The divider is told whether this is the last row, which is true when index ==
            // items.size - 1.
            TPComposeUtil.DividerAndSpacer(
                index == items.size - 1, theme, viewModel.dummySpacerRatioForCompose, composer, TPComposeUtil.`$stable` shl 9
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
