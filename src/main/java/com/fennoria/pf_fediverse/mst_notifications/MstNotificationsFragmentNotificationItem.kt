/*
 * Renders one notification row in a lazy column, either as a zero-height spacer when the view
 * model reports it muted or as the notification followed by a divider.
 */
package com.fennoria.pf_fediverse.mst_notifications

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

@Composable
internal fun LazyItemScope.MstNotificationsFragmentNotificationItem(
    index: Int,
    listData: ListData,
    theme: Theme,
    fontScale: Float,
    viewModel: MstNotificationsFragmentViewModel,
    items: List<ListData>,
    redrawCount: State<Int>,
    uiState: State<MstNotificationsFragmentViewModel.UiState>,
) {
    // Assumes the item is a MstNotificationListData; any other type throws on the cast, and a null
    // notification makes the row emit nothing.
    val notification = (listData as MstNotificationListData).notification ?: return
    LogCompositions("LazyColumn(${listData::class.simpleName}) index[$index], redrawCount[${redrawCount.value}]")
    // The row index is passed to the mute check together with the notification.
    if (viewModel.isMuteNotification(notification, index)) {
        Spacer(modifier = Modifier.height(0.dp))
    } else {
        RenderNotification(
            notification,
            theme,
            uiState.value,
            viewModel.listener,
            fontScale = fontScale,
        )
        // isLast compares against items.lastIndex, so with 10 items only index 9 counts as last.
        TPComposeUtil.DividerAndSpacer(
            isLast = index == items.lastIndex,
            theme,
            spacerHeightRate = viewModel.dummySpacerRatioForCompose,
        )
    }
}
