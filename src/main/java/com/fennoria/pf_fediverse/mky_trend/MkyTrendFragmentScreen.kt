/*
 * Shows trending hashtags on a pull-to-refresh screen: a header line with the online user count, a
 * divider, then a lazy list of trend rows. Data comes from the view model's flows, which are
 * collected as Compose state, so new emissions recompose the screen. Taps and long presses on rows
 * call back into the view model. The list's first visible index is reported to the view model, and
 * scroll requests from the view model are applied to the same list state. The previews feed sample
 * data through setPreviewData.
 */
package com.fennoria.pf_fediverse.mky_trend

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
import androidx.compose.foundation.text.InlineTextContent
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import jp.quasatro.util.toCommaSeparatedString
import misskey4j.entity.Trend

@Composable
fun MkyTrendFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyTrendFragmentViewModel,
) {
    // リスト再描画ハック用
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    // Reading redrawCount during composition subscribes this composable to it, so each new value
    // from the view model forces the screen to recompose.
    println("MkyTrendFragmentScreen: $redrawCount")

    // redrawCount が変わるたびに再起動するだけで、処理は何もしない
    LaunchedEffect(redrawCount) {
    }

    // リスト状態
    val listState = rememberLazyListState()

    val items by viewModel.items.collectAsState()
    val onlineUsersCount by viewModel.onlineUsersCount.collectAsState()
    val currentTheme = Theme.currentTheme
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    val haptics = LocalHapticFeedback.current
    // The spinner follows isRefreshing alone; onRefresh only asks the view model to refresh, and
    // the indicator stays visible until the view model clears that flag.
    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = {
            viewModel.refresh()
        },
    ) {
        Column {
            val composeFontScale = FontSize.composeFontScale
            // A count above zero is shown comma-separated, so the preview's 1234 is grouped; zero
            // or a negative value shows a dash instead.
            Text(
                text = "Online users: " + if (onlineUsersCount > 0) onlineUsersCount.toCommaSeparatedString else "-",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                style = TextStyle(
                    color = Color(currentTheme.bodyTextColor.value),
                    fontSize = (14 * composeFontScale).sp
                ),
                textAlign = TextAlign.Start
            )

            Divider(
                color = Color(currentTheme.listDividerColor.value)
            )

            // The caller's modifier is applied here, not to the outer layout, and weight(1f) lets
            // the list take the height left below the header and divider.
            LazyColumn(
                modifier = modifier.weight(1f),
                state = listState
            ) {
                // Each trend becomes its own item with no key, so rows are identified by position;
                // the index i is used for logging and to detect the last row.
                items.forEachIndexed { i, trend ->
                    item {
                        // Both handlers capture the trend from this iteration. A click opens its
                        // detail, and a long press first gives haptic feedback and then opens its
                        // context menu.
                        ComposeListItemView(
                            trend = trend,
                            modifier = Modifier.combinedClickable(
                                onLongClick = {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    println("MkyTrendFragmentScreen: onLongClick($i)")
                                    viewModel.showTrendContextMenu(trend)
                                },
                                onClick = {
                                    println("MkyTrendFragmentScreen: onClick($i)")
                                    viewModel.showTrendDetail(trend)
                                }
                            )
                        )

                        // The first argument is true only for the row at items.lastIndex, so that
                        // row can be drawn differently from the others.
                        TPComposeUtil.DividerAndSpacer(i == items.lastIndex, currentTheme, viewModel.dummySpacerRatioForCompose)
                    }
                }
            }
        }
    }

    // The scroll index is pushed to the view model as the list moves, and the second callback
    // value is ignored. The calls below apply position and shift requests back to this same
    // listState.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel({ index, _ -> viewModel.updateScrollPositionFromScreen(index) }, listState)

    // 位置合わせ要求があったら受け取って反映する
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        scrollPositionToScreen = viewModel.scrollPositionToScreen,
        listState = listState,
    )

    TPComposeCollectListEvent.CollectShiftUpLittleEvent(
        shiftUpLittleEvent = viewModel.shiftUpLittleEvent,
        listState = listState
    )

    TPComposeCollectListEvent.CollectShiftDownLittleEvent(
        shiftDownLittleEvent = viewModel.shiftDownLittleEvent,
        listState = listState
    )
}

/**
 * Draws one trend row: the tag prefixed with "#", and below it the users_mentioned string filled
 * with usersCount as text. For example, tag "なにか" with count 2 gives "#なにか" and the resource
 * formatted with "2".
 */
@Composable
fun ComposeListItemView(
    trend: Trend,
    modifier: Modifier = Modifier,
) {
    val composeFontScale = FontSize.composeFontScale
    val currentTheme = Theme.currentTheme

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column fill the row, leaving only the trailing spacer's width
        // to its right.
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val inlineContent = mutableMapOf<String, InlineTextContent>()

            // 本文
            Text(
                text = buildAnnotatedString {
                    append("#${trend.tag}")
                },
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = Color(currentTheme.bodyTextColor.value),
                    fontSize = (14 * composeFontScale).sp
                ),
                textAlign = TextAlign.Start,
                inlineContent = inlineContent
            )

            // 言及ユーザー数
            Text(
                text = stringResource( R.string.users_mentioned, trend.usersCount.toString()),
                modifier = Modifier,
                style = TextStyle(
                    color = Color(currentTheme.dateTextColor.value),
                    fontSize = (10 * composeFontScale).sp
                ),
                textAlign = TextAlign.Start
            )
        }
        // 表示調整のための隙間
        Spacer(modifier = Modifier.height(16.dp))
    }
}

@Preview
@Composable
fun MkyTrendFragmentScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The view model is created directly here and filled through setPreviewData with two trends
    // and an online count of 1234, so the header and both rows render without a refresh.
    val model = MkyTrendFragmentViewModel()
    val trends = listOf(
        Trend().apply {
            tag = "トレンド1"
            usersCount = 25
        },
        Trend().apply {
            tag = "トレンド2"
            usersCount = 123
        },
    )
    model.setPreviewData(trends, 1234L)
    MkyTrendFragmentScreen(viewModel = model)
}


@Preview(showSystemUi = true)
@Composable
fun ComposeListItemViewPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The sample trend is built in place and passed straight to the row composable, without a view
    // model.
    val item = Trend().also {
        it.tag = "なにか"
        it.usersCount = 2L
    }
    ComposeListItemView(trend = item)
}
