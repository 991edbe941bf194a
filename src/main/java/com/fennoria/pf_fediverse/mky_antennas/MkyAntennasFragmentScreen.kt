/*
 * Shows a list of Misskey antennas as a Compose screen. Each row has the antenna name and a pin
 * icon, and the rows are built from the view model's items and pinned-id state. Row taps, long
 * presses and icon taps are passed back to the view model. The list sits inside a pull-to-refresh
 * layout driven by the view model's refreshing flag. One LazyListState is shared in both
 * directions: the screen reports its scroll position to the view model, and scroll and shift
 * events from the view model move the list.
 */
package com.fennoria.pf_fediverse.mky_antennas

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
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
import com.fennoria.shared_core.util.SharedResourceUtil
import misskey4j.entity.Antenna

@Composable
fun ComposeListItemView(
    antenna: Antenna,
    isPinned: Boolean,
    modifier: Modifier = Modifier,
    onPinClick: ((Antenna) -> Unit)? = null,
) {
    // The scale multiplies the 14sp base size below, so with a scale of 1.2 the antenna name is
    // drawn at 16.8sp.
    val scale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    // The caller's modifier comes first in the chain, so click handlers passed in from the list
    // cover the whole padded, full-width row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the name column takes all the width left after the 48dp icon and the
        // 16dp spacer, so a long name wraps instead of pushing the icon out of the row.
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f)
        ) {
            val inlineContent = mutableMapOf<String, InlineTextContent>()
            Text(
                text = buildAnnotatedString { append(antenna.name) },
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp * scale,
                ),
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                inlineContent = inlineContent,
            )
        }
        // The drawable depends on both the pin state and whether the theme is light.
        val pinDrawableId = SharedResourceUtil.getPinnedDrawableResource(isPinned, theme.isLightTheme)
        val isPinnedText = if (isPinned) { "pinned" } else { "not pinned" }
        // Because clickable comes after size(48.dp) and before padding(12.dp), the full 48dp box
        // is the touch target while the icon is drawn in the inner 24dp.
        Image(
            painter = painterResource(pinDrawableId),
            contentDescription = isPinnedText,
            modifier = Modifier
                .size(48.dp)
                .clickable {
                    val msg = "pinned: $isPinned"
                    println(msg)
                    // When onPinClick is null, a tap on the icon only prints the state; otherwise
                    // the callback gets this row's antenna.
                    onPinClick?.invoke(antenna)
                }
                .padding(12.dp)
        )
        Spacer(Modifier.width(16.dp))
    }
}



@Preview
@Composable
fun ComposeListItemViewPreview() {
    // The shared preview configuration is set up before anything is rendered.
    TPComposeUtil.prepareCommonPreviewConfig()
    ComposeListItemView(Antenna().apply {
        id = "1"
        createdAt = "2023-07-08T10:22:34.836Z"
        name = "アンテナ名"
        keywords = listOf(
            listOf("キーワード1"),
            listOf("キーワード2"),
        )
        excludeKeywords = emptyList()
        src = "all"
        userListId = null
    }, false)
}



@Composable
fun MkyAntennasFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyAntennasFragmentViewModel
) {
    // The count starts at 0 until the flow emits.
    val count by viewModel.redrawCount.collectAsState(0)
    println("MkyAntennasFragmentScreen: $count")
    // Reading the redraw count here makes the screen recompose whenever it changes
    LaunchedEffect(count) {
    }
    // The remembered state survives recomposition and goes to both the LazyColumn and the scroll
    // collectors at the end, so they all act on the same list.
    val listState = rememberLazyListState()

    val items by viewModel.items.collectAsState()

    val theme = Theme.currentTheme
    val haptics = LocalHapticFeedback.current

    // Pinned ids are collected as state, so pinning or unpinning in the view model re-renders the
    // icons. Each row checks contains(antenna.id) to decide its icon.
    val pinnedAntennaIds by viewModel.pinnedAntennaIds.collectAsState()

    val isRefreshing by viewModel.isRefreshing.collectAsState()

    // A pull calls refresh(), and the spinner follows isRefreshing alone, so the view model has to
    // clear that flag to end the spinner.
    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
    ) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState
        ) {
            items.forEachIndexed { index, antenna ->
                item {
                    ComposeListItemView(
                        antenna = antenna,
                        isPinned = pinnedAntennaIds.contains(antenna.id),
                        modifier = Modifier.combinedClickable(
                            onLongClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                println("MkyAntennasFragmentScreen: onLongClick($index)")
                                viewModel.showAntennaContextMenu(antenna)
                            },
                            onClick = {
                                println("MkyAntennasFragmentScreen: onClick($index)")
                                viewModel.showAntennaDetail(antenna)
                            }
                        ),
                    ) { antenna ->
                        viewModel.toggleAntennaPinned(antenna)
                    }
                    // The helper is told whether this row is the last one, along with the view
                    // model's spacer ratio.
                    val isLastItem = index == items.lastIndex
                    TPComposeUtil.DividerAndSpacer(isLastItem, theme, viewModel.dummySpacerRatioForCompose)
                }
            }
        }
    }
    // The view model receives the list's index as the user scrolls. The next three calls run the
    // other way, applying the view model's position and shift events to the same listState.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel({ index, _ -> viewModel.updateScrollPositionFromScreen(index) }, listState)
    TPComposeCollectListEvent.CollectScrollPositionToScreen(viewModel.scrollPositionToScreen, listState)
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, listState)
}



@Preview
@Composable
fun MkyAntennasFragmentScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The preview builds the view model directly and fills it through setItems, without any
    // network loading.
    val model = MkyAntennasFragmentViewModel()
    model.setItems(
        listOf(
            Antenna().apply {
                id = "1"
                createdAt = "2023-07-08T10:22:34.836Z"
                name = "アンテナ名A"
                keywords = listOf(
                    listOf("キーワード1"),
                    listOf("キーワード2"),
                )
                excludeKeywords = emptyList()
                src = "all"
                userListId = null
            },
            Antenna().apply {
                id = "1"
                createdAt = "2023-07-08T10:22:34.836Z"
                name = "アンテナ名B"
                keywords = listOf(
                    listOf("キーワード1"),
                    listOf("キーワード2"),
                )
                excludeKeywords = emptyList()
                src = "all"
                userListId = null
            },
        )
    )
    MkyAntennasFragmentScreen(viewModel = model)
}
