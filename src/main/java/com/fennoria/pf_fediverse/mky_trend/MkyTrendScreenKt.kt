/*
 * Renders a Misskey trend list as Compose UI. It shows an online-user header, a divider, and a
 * lazy list of trend rows. MkyTrendScreen reads the items, the online count and the refresh flag
 * as state from MkyTrendViewModel. Any new emission recomposes the screen. Pull-to-refresh, row
 * clicks and long clicks are sent back to the view model as calls. The same LazyListState is
 * shared with TPComposeCollectListEvent, which keeps the list position and the view model's scroll
 * events in sync in both directions.
 */
package com.fennoria.pf_fediverse.mky_trend

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.pullrefresh.PullRefreshBox
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import jp.quasatro.util.getToCommaSeparatedString
import misskey4j.entity.Trend

/**
 * Preview of one row, using a sample trend whose usersCount is 2.
 */
@Composable
private fun ComposeListItemViewPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    ComposeListItemView(
        Trend().apply {
            tag = "なにか"
            usersCount = 2L
        }
    )
}

@Composable
fun ComposeListItemView(
    trend: Trend,
    modifier: Modifier = Modifier,
) {
    // One scale factor drives both text sizes in the row. For example, a factor of 1.5 gives a
    // 21sp tag and a 15sp user count.
    val fontSizeMultiplier = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme

    // The row fills the width. The inner column has weight(1f), so it takes all the width not used
    // by the spacer.
    Row(
        modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier
                .padding(8.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                buildAnnotatedString {
                    // The tag is shown with a leading '#'. The tag "x" renders as "#x".
                    append("#${trend.tag}")
                },
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = (14.sp * fontSizeMultiplier),
                ),
                textAlign = TextAlign.Start,
                inlineContent = mutableMapOf(),
            )
            // The count is converted to a string and inserted into the users_mentioned resource
            // text. It is drawn smaller and in the date color so it reads as secondary to the tag.
            Text(
                stringResource(id = R.string.users_mentioned, trend.usersCount.toString()),
                modifier = Modifier,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = (10.sp * fontSizeMultiplier),
                ),
                textAlign = TextAlign.Start,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Preview of the full screen, built from a view model filled with sample data instead of a network
 * load.
 */
@Composable
private fun MkyTrendScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val dummyViewModel = MkyTrendViewModel().apply {
        // Passes two sample trends and an online count of 1234. Because 1234 is above zero, the
        // header shows a formatted number instead of "-".
        setPreviewData(
            listOf(
                Trend().apply {
                    tag = "トレンド1"
                    usersCount = 25L
                },
                Trend().apply {
                    tag = "トレンド2"
                    usersCount = 123L
                }
            ),
            1234L
        )
    }
    MkyTrendScreen(viewModel = dummyViewModel)
}

/**
 * Mky Trend Screen
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MkyTrendScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyTrendViewModel
) {
    // Reading redrawCount as state makes the screen recompose each time the view model emits a new
    // count.
    val dummyRedrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("MkyTrendScreen: $dummyRedrawCount")

    LaunchedEffect(dummyRedrawCount) {
    }

    val listState = rememberLazyListState()
    val items by viewModel.items.collectAsState()
    val onlineUsersCount by viewModel.onlineUsersCount.collectAsState()
    val theme = Theme.currentTheme
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val haptics = LocalHapticFeedback.current
    // A pull gesture calls viewModel.refresh(). The isRefreshing state then decides whether the
    // refresh indicator stays visible.
    PullRefreshBox(
        refreshing = isRefreshing,
        onRefresh = {
            viewModel.refresh()
        },
    ) {

        Column(Modifier) {
            Text(
                "Online users: " + if (onlineUsersCount > 0L) {
                    // The count is shown only when it is above zero. Zero or a negative count
                    // shows "-".
                    onlineUsersCount.getToCommaSeparatedString()
                } else {
                    "-"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = (14.sp * FontSize.getComposeFontScale())
                ),
                textAlign = TextAlign.Start,
            )
            Divider(color = Color(theme.listDividerColor.value))
            // The list takes all the height left below the header and divider.
            LazyColumn(modifier.weight(1f), listState) {
                // Each trend becomes its own item, in list order. The index is captured for the
                // click logs and the last-row check.
                items.forEachIndexed { index, trend ->
                    item {
                        // Both gestures are sent to the view model. A long click first plays
                        // haptic feedback and then opens the context menu. A plain click opens the
                        // trend detail.
                        ComposeListItemView(
                            trend, modifier = Modifier.combinedClickable(
                                onLongClick = {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    println("MkyTrendScreen: onLongClick($index)")
                                    viewModel.showTrendContextMenu(trend)
                                },
                                onClick = {
                                    println("MkyTrendScreen: onClick($index)")
                                    viewModel.showTrendDetail(trend)
                                }
                            )
                        )
                        // The last row is flagged so it can be finished differently from the
                        // others. With two trends, only index 1 equals lastIndex.
                        TPComposeUtil.DividerAndSpacer(
                            index == items.lastIndex,
                            theme,
                            viewModel.dummySpacerRatioForCompose
                        )
                    }
                }
            }
        }
    }

    // リストスクロール関連のイベント処理
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        viewModel::updateScrollPositionFromScreen,
        listState
    )
    // The observer above sends the user's scroll position to the view model. This collector moves
    // the list whenever the view model emits a target position.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        viewModel.scrollPositionToScreen,
        listState
    )
    // Small upward and downward shift events from the view model are applied to the same
    // listState, so they act on the list the user sees.
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(
        viewModel.shiftDownLittleEvent,
        listState
    )
}
