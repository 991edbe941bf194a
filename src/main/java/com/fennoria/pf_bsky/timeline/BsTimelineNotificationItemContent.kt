/*
 * Draws one notification row of the Bluesky timeline's lazy list. invoke takes the notification
 * out of the row's list data and emits nothing when it is null. It asks the view model whether the
 * notification is muted at this index. A muted row gets a zero-padding Spacer. Any other row is
 * drawn by RenderNotificationItem with the current UI state, followed by a divider.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.notification
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

internal class BsTimelineNotificationItemContent(
    private val listData: ListData,
    private val index: Int,
    private val viewModel: BsTimelineFragmentViewModel,
    private val theme: Theme,
    private val haptics: HapticFeedback,
    private val items: List<ListData>,
    private val redrawCount: State<Int>,
    private val uiState: State<BsTimelineFragmentViewModel.UiState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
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
                traceEventStart(-1951872155, changed, -1, "com.fennoria.pf_bsky.timeline.BsTimelineFragmentScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BsTimelineFragmentScreen.kt:342)")
            }
            // The cast throws for any row that is not BsNotificationListData; a null notification
            // leaves the item empty.
            val notification = (listData as BsNotificationListData).notification
            if (notification == null) {
                // Closes the trace before the early return so the start and end calls stay
                // balanced.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], redrawCount[${redrawCount.value}]", composer, 0)
            // The mute check gets both the notification and its index, so the result can differ by
            // position as well as by content.
            if (viewModel.isMuteNotification(notification, index)) {
                // Each branch has its own replaceable group key, so switching a row between muted
                // and shown swaps its whole content.
                composer.startReplaceableGroup(-802751944)
                // A muted row still emits a Spacer with zero padding, so the item is never empty.
                // It gets no divider.
                Spacer(Modifier.padding(0.dp), composer, 6)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(-802577910)
                // Reading uiState.value here makes the row recompose when the screen's UI state
                // changes.
                RenderNotificationItem(notification, theme, uiState.value, viewModel, index, haptics, composer, 0)
                // The last-row flag is true only when index equals items.size - 1.
                TPComposeUtil.DividerAndSpacer(
                    index == items.size - 1, theme, viewModel.dummySpacerRatioForCompose, composer, TPComposeUtil.`$stable` shl 9
                )
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
