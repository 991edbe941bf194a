package com.fennoria.pf_fediverse.mst_trend

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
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

import mastodon4j.api.entity.Tag

@Composable
fun MstTrendFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MstTrendFragmentViewModel,
) {
    // Reading redrawCount.value during composition, starting from 0, makes this screen recompose
    // each time the view model emits a new count.
    val redrawCount = viewModel.redrawCount.collectAsState(0)
    println("MstTagFragmentScreen: " + redrawCount.value)
    LaunchedEffect(redrawCount.value) {
    }

    val lazyListState = rememberLazyListState()
    // Items arrive as collected State, so each new list the view model publishes rebuilds the
    // LazyColumn below.
    val items = viewModel.items.collectAsState()
    val theme = Theme.currentTheme
    val isRefreshing = viewModel.isRefreshing.collectAsState()
    val haptics = (LocalHapticFeedback.current)

    // The refresh indicator follows the view model's isRefreshing flag, so it stays visible until
    // the view model clears that flag after refresh().
    PullRefreshLayout(
        refreshing = isRefreshing.value,
        onRefresh = {
            viewModel.refresh()
        }
    ) {
        Column {
            // Inside the Column, weight(1.0f) gives the list all remaining height; the caller's
            // modifier is applied here to the list, not to the pull-refresh wrapper.
            LazyColumn(
                modifier = modifier.weight(1.0f),
                state = lazyListState,
            ) {
                // Each tag gets its own item block without a key, so rows are identified by
                // position, and index is captured per row for the last-row check and the click
                // logs.
                items.value.forEachIndexed { index, tag ->
                    item {
                        // A long press plays haptic feedback before asking the view model for the
                        // context menu, while a tap asks for the detail view; both pass the Tag
                        // itself rather than its index.
                        ComposeListItemView(
                            trend = tag,
                            modifier = Modifier.combinedClickable(
                                onLongClick = {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    println("MstTagFragmentScreen: onLongClick($index)")
                                    viewModel.showTrendContextMenu(tag)
                                },
                                onClick = {
                                    println("MstTagFragmentScreen: onClick($index)")
                                    viewModel.showTrendDetail(tag)
                                },
                            ),
                        )
                        // isLast is true only for the final row: with three tags, lastIndex is 2,
                        // so only index 2 passes true.
                        TPComposeUtil.DividerAndSpacer(
                            isLast = index == items.value.lastIndex,
                            theme = theme,
                            spacerHeightRate = viewModel.dummySpacerRatioForCompose,
                        )
                    }
                }
            }
        }
    }

    // The lazy list's position flows back to the view model through this callback, which keeps the
    // reported index and ignores the second value.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        { index, _ -> viewModel.updateScrollPositionFromScreen(index) }, lazyListState
    )
    // These three collectors drive the same lazyListState from view model events, so scrolling
    // requested by the view model moves the list the user sees.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(viewModel.scrollPositionToScreen, lazyListState)
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, lazyListState)
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, lazyListState)
}

@Composable
fun ComposeListItemView(
    trend: Tag,
    modifier: Modifier = Modifier,
) {
    // Text size is the 14sp base times the global font scale; for example, a scale of 1.5 gives
    // 21sp.
    val fontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1.0f)
        ) {
            val inlineContent = mutableMapOf<String, InlineTextContent>()
            val text = buildAnnotatedString {
                // The label is the tag name with a leading hash, so a tag named "kotlin" shows as
                // "#kotlin".
                append("#${trend.name}")
            }
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth(),
                textAlign = TextAlign.Start,
                inlineContent = inlineContent,
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp * fontScale,
                ),
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

@Composable
@Preview(showBackground = true)
fun MstTagFragmentScreenPreview() {
    // The shared preview setup is run before the view model is built and the screen is composed.
    TPComposeUtil.prepareCommonPreviewConfig()
    // The preview builds its own view model and seeds it with two tags through setPreviewData, the
    // first created with true and the second with false as the third argument.
    val model = MstTrendFragmentViewModel().also {
        it.setPreviewData(listOf(
            Tag("\u30c8\u30ec\u30f3\u30c91", "", true),
            Tag("\u30c8\u30ec\u30f3\u30c92", "", false),
        ))
    }
    MstTrendFragmentScreen(viewModel = model)
}
