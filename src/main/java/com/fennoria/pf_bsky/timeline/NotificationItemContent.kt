/*
 * Builds the LazyColumn item body for one notification row: the row is cast to its notification
 * type, logged, and turned into a lambda that renders the notification and then a divider and
 * spacer.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.notification
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.Theme

@Composable
internal fun NotificationItemContent(
    listData: ListData,
    index: Int,
    theme: Theme,
    viewModel: BsTimelineFragmentViewModel,
    haptics: HapticFeedback,
    redrawCount: State<Int>,
    items: State<List<ListData>>,
): (@Composable LazyItemScope.() -> Unit) {
    listData as BsNotificationListData
    // Without a notification the item draws nothing and no log is written.
    val notification = listData.notification ?: return { }

    // コンポジション確認用のログ出力
    LogCompositions(msg = "LazyColumn(${listData::class.simpleName}) index[${index}]" +
            ", redrawCount[${redrawCount.value}]")

    // items is read inside the lambda, so the last-item check uses the list that is current when
    // the item is drawn.
    return {
        // 通知を1件描画
        RenderNotificationItem(notification, theme, viewModel, index, haptics)
        // 最終項目以外はDivider(区切り線)を描画
        TPComposeUtil.DividerAndSpacer(
            index == items.value.lastIndex,
            theme,
            dummySpacerRatio = viewModel.dummySpacerRatioForCompose,
        )
    }
}
