/*
 * Shows trending tags under a line with the online user count, inside a pull-to-refresh container,
 * and keeps the list's scroll position in sync with MkyTrendFragmentViewModel in both directions.
 * The screen reads items, online count, refresh flag and a redraw counter from the view model as
 * state, and it calls back into the view model on refresh, tap, long press and scroll.
 * ComposeListItemView draws each row, and its text sizes scale with the configured list font
 * percentage. The previews call preparePreviewConfig first, because the composables read the
 * global theme and font size directly.
 */
package com.fennoria.pf_mky_trend_fragment

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeImpl
import jp.quasatro.util.toCommaSeparatedString
import misskey4j.entity.Trend

/**
 * Compose for [MkyTrendFragment]
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun MkyTrendFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyTrendFragmentViewModel,
) {
    // 再描画監視
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    // Reading the redraw counter here makes each emission recompose the screen, and the print logs
    // each recomposition.
    println("MkyTrendFragmentScreen: $redrawCount")

    val listState = rememberLazyListState()
    val items by viewModel.items.collectAsState()
    val onlineUsersCount by viewModel.onlineUsersCount.collectAsState()
    val theme = Theme.currentTheme

    // スワイプリフレッシュ
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The configured distance is truncated to an Int before it becomes dp. Pulling past it calls
    // viewModel.refresh(), and the indicator spins while isRefreshing stays true.
    val pullRefreshState =
        rememberPullRefreshState(isRefreshing, onRefresh = { viewModel.refresh() }, refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.toInt().dp)
    val haptics = LocalHapticFeedback.current

    Box(Modifier.pullRefresh(pullRefreshState)) {
        Column {
            // fontSizeList is a percentage, so 14.sp times 100 divided by 100 gives 14sp, and 120
            // gives 16.8sp. The header shows "-" for an online count of zero or less. Otherwise it
            // shows the count formatted by toCommaSeparatedString.
            val fontSizeList = TPConfig.fontSizeList.value.toInt()

            // Online users
            Text(
                text = "Online users: " + if (onlineUsersCount > 0) onlineUsersCount.toCommaSeparatedString else "-",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp.times(fontSizeList).div(100),
                )
            )

            Divider(color = Color(theme.listDividerColor.value))

            // Applying weight(1f) to the caller's modifier makes the list fill the height left
            // below the header and divider.
            LazyColumn(
                modifier.weight(1f),
                state = listState
            ) {
                // Each trend adds a row item and then either a divider or, after the last trend, a
                // dummy spacer. Two trends give row, divider, row, spacer, so lazy item indices do
                // not equal trend indices. An empty list adds no items at all, not even the
                // spacer.
                items.forEachIndexed { index, trend ->
                    item {
                        ComposeListItemView(
                            trend,
                            modifier = Modifier
                                .combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("MkyTrendFragmentScreen: onLongClick($index)")
                                        viewModel.showTrendContextMenu(trend)
                                    },
                                    onClick = {
                                        println("MkyTrendFragmentScreen: onClick($index)")
                                        viewModel.showTrendDetail(trend)
                                    }
                                )
                        )
                    }
                    if (index != items.lastIndex) {
                        item { Divider(color = Color(theme.listDividerColor.value)) }
                    }
                    if (index == items.lastIndex) {
                        // for last item, to be able to scroll more
                        item { TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatio) }
                    }
                }
            }
        }
        // The indicator is declared after the Column inside the Box, so it is drawn on top of the
        // list at the top centre.
        PullRefreshIndicator(
            isRefreshing,
            pullRefreshState,
            Modifier.align(Alignment.TopCenter)
        )
    }

    // derivedStateOf reports a change only when the index itself changes, not on every scroll
    // offset change inside an item.
    val firstVisibleItemIndex by remember {
        derivedStateOf { listState.firstVisibleItemIndex }
    }

    // 先頭の表示位置を ViewModel に通知
    LaunchedEffect(firstVisibleItemIndex) {
        // The effect restarts on each index change. The reported value counts lazy items, dividers
        // and spacer included, not trends.
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }

    // スクロール位置の変更
    LaunchedEffect(viewModel) {
        // This collection runs until the composable leaves the composition or the view model
        // instance changes. Negative positions are ignored. scrollToItem jumps to the item without
        // animation and uses the same lazy-item indexing as the value reported above.
        viewModel.scrollPositionToScreen.collect { scrollPosition ->
            println("LaunchedEffect, scrollPosition: $scrollPosition")
            if (scrollPosition >= 0) {
                listState.scrollToItem(scrollPosition)
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun MkyTrendFragmentScreenPreview() {
    // This must run before the screen composes, since the screen reads Theme.currentTheme and
    // TPConfig.fontSizeList when it composes.
    preparePreviewConfig()
    val viewModel = MkyTrendFragmentViewModel().apply {
        setPreviewData(listOf(
            Trend().also {
                it.tag = "\u30c8\u30ec\u30f3\u30c91"
                it.usersCount = 25
            },
            Trend().also {
                it.tag = "\u30c8\u30ec\u30f3\u30c92"
                it.usersCount = 123
            },
        ), 1234)
    }
    MkyTrendFragmentScreen(
        viewModel = viewModel
    )
}

/**
 * Replaces the global theme with a new ThemeImpl and sets shared values, so anything else in the
 * same process sees these settings as well.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = 0xffcccccc.toInt()
    Theme.currentTheme.dateTextColor.value = 0xffaaaaaa.toInt()
    TPConfig.fontSizeList.value = 100
}


/**
 * preview for [ComposeListItemView]
 */
@Preview(showBackground = true)
@Composable
fun ComposeListItemViewPreview() {
    preparePreviewConfig()
    val trend = Trend().also {
        it.tag = "\u306a\u306b\u304b"
        it.usersCount = 2
    }
    ComposeListItemView(
        trend = trend
    )
}

@Composable
fun ComposeListItemView(trend: Trend, modifier: Modifier = Modifier) {
    val fontSizeList = TPConfig.fontSizeList.value.toInt()
    val theme = Theme.currentTheme
    // The caller's modifier comes before fillMaxWidth and padding, so the click handlers cover the
    // whole padded row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the fixed 16dp spacer. Below
        // the '#'-prefixed tag, usersCount is turned into a string and put into the
        // users_mentioned resource at 10sp, scaled by the same percentage.
        Column(Modifier.padding(8.dp).weight(1f)) {
            Text(
                text = buildAnnotatedString { append("#" + trend.tag) },
                modifier = Modifier
                    .fillMaxWidth(),
                textAlign = TextAlign.Start,
                inlineContent = mutableMapOf(),
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp.times(fontSizeList).div(100),
                )
            )
            // ユーザー数行
            Text(
                text = stringResource(
                    R.string.users_mentioned,
                    trend.usersCount.toString()
                ),
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = 10.sp.times(fontSizeList).div(100),
                )
            )
        }

        Spacer(modifier = Modifier.width(16.dp))
    }
}
