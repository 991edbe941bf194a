/*
 * Draws one notification row of a Bluesky timeline list. The row is cast to a notification entry
 * and returns with nothing drawn when the notification is null. Otherwise the view model's mute
 * check for that notification and index chooses what to draw: a muted notification gets a
 * zero-height Spacer, and any other gets RenderNotificationItem with the current UI state,
 * followed by the shared divider and spacer.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.notification
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

internal class BsTimelineNotificationItem(
    private val listData: ListData,
    private val index: Int,
    private val viewModel: BsTimelineViewModel,
    private val theme: Theme,
    private val haptics: HapticFeedback,
    private val items: List<ListData>,
    private val redrawCountState: State<Int>,
    private val uiStateState: androidx.compose.runtime.State<BsTimelineViewModel.UiState>,
) {
    @Composable
    fun invoke() {
        // Any other ListData subtype makes this cast throw; afterwards listData is smart-cast to
        // BsNotificationListData.
        listData as BsNotificationListData

        val notification = listData.notification ?: return
        LogCompositions(
            msg = "LazyColumn(${listData::class.simpleName}) " +
                "index[$index], redrawCount[${redrawCountState.value}]",
        )
        // ミュート判定
        if (viewModel.isMuteNotification(notification, index)) {
            // A muted notification still emits an item, but of zero height and without a divider.
            Spacer(modifier = Modifier.height(0.dp))
        } else {
            // The UI state is read only in the visible branch, so muted rows never read
            // uiStateState.
            val uiState by uiStateState
            RenderNotificationItem(
                notification = notification,
                theme = theme,
                uiState = uiState,
                viewModel = viewModel,
                index = index,
                haptics = haptics,
            )
            // スペーサー
            TPComposeUtil.DividerAndSpacer(
                showDivider = (index == items.lastIndex),
                theme = theme,
                dummySpacerRatioForCompose = viewModel.getDummySpacerRatioForCompose()
            )
        }
    }
}
