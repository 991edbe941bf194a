/*
 * Renders a trend list screen: a top row with a place dropdown and a current-location button,
 * above a pull-to-refresh list of trends. Every piece of state is read from
 * TwTrendFragmentViewModel flows, and every user action is forwarded back to it, so the
 * composables hold no state of their own except the list scroll state. The LazyListState is shared
 * between the list and the scroll-event collectors at the end of TwTrendFragmentScreen, which sync
 * the position in both directions. preparePreviewConfig sets the global Theme and FontSize so the
 * previews can render without the app setting them.
 */
package com.fennoria.pf_tw.trend

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import jp.quasatro.util.toCommaSeparatedString
import twitter4j.Trend

/**
 * Builds the header row, with SpaceBetween placing the place selector at the start and the
 * location control at the end. The selected index and the item list both come from the same
 * uiState snapshot, while the dropdown's open flag and the location-loading flag are separate view
 * model flows.
 */
@Composable
private fun PlaceSpinnerAndButton(
    state: TwTrendFragmentViewModel.TwTrendFragmentUiState,
    theme: Theme,
    fontScale: Float,
    viewModel: TwTrendFragmentViewModel
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // place selector
        Box {
            val places = state.placeSpinnerItems
            val placeSpinnerSelectedIndex = state.placeSpinnerSelectedIndex
            val isDropDownExpanded = viewModel.isDropDownExpanded.collectAsState()

            Row(
                modifier = Modifier
                    .padding(8.dp)
                    .border(1.dp, theme.listDividerColor.toColor, RoundedCornerShape(4.dp))
                    .clickable {
                        // The expanded flag lives in the view model, so opening happens here and
                        // closing happens in both onDismissRequest and each item's onClick.
                        viewModel.isDropDownExpanded.value = true
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The empty check avoids indexing an empty list before places load. A non-empty
                // list still needs placeSpinnerSelectedIndex to be within its bounds.
                val itemName = if (places.isEmpty()) "" else places[placeSpinnerSelectedIndex].name
                Text(
                    itemName,
                    modifier = Modifier
                        .padding(10.dp),
                    textAlign = TextAlign.Start,
                    style = TextStyle(
                        color = theme.bodyTextColor.toColor,
                        fontSize = 12.sp * fontScale,
                    ),
                )
                TPComposeUtil.ImageByIconWithColor(
                    IconWithColor(EntypoIcon.CHEVRON_SMALL_DOWN),
                    "DropDown Icon",
                    modifier = Modifier
                        .size(24.dp)
                        .padding(start = 4.dp, end = 8.dp)
                )
            }
            DropdownMenu(
                expanded = isDropDownExpanded.value,
                onDismissRequest = {
                    viewModel.isDropDownExpanded.value = false
                }
            ) {
                // The menu is closed before onPlaceSelected runs. The callback receives both the
                // position and the item, so the view model does not need to look up the index
                // again.
                places.forEachIndexed { index, s ->
                    DropdownMenuItem(onClick = {
                        viewModel.isDropDownExpanded.value = false
                        println("TwTrendFragmentScreen: onClick(${s.name})")
                        viewModel.onPlaceSelected(index, s)
                    }) {
                        Text(
                            text = s.name,
                            modifier = Modifier,
                            style = TextStyle(
                                fontSize = 12.sp * fontScale,
                            ),
                        )
                    }
                }
            }
        }

        // current location button
        val locationLoading = viewModel.locationLoading.collectAsState()
        // While the location lookup is running, the spinner replaces the compass, so there is no
        // clickable icon to start a second lookup.
        if (locationLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(32.dp)
                    .padding(8.dp),
            )
        } else {
            TPComposeUtil.ImageByIconWithColor(
                IconWithColor(EntypoIcon.COMPASS),
                "Compass Icon",
                modifier = Modifier
                    .size(32.dp)
                    .clickable {
                        viewModel.onClickCurrentPlace()
                    },
            )
        }
    }
}

/**
 * Draws one trend row. The name takes the remaining width through weight(1f), and an optional
 * volume label sits at the end. Colors come from the global Theme.currentTheme rather than from a
 * parameter, so that theme must be set before this is composed.
 */
@Composable
internal fun TrendItem(trend: Trend, fontScale: Float, modifier: Modifier = Modifier) {
    val theme = Theme.currentTheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(theme.bgColor.toColor)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = buildAnnotatedString {
                append(trend.name)
            },
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Start,
            inlineContent = mutableMapOf(),
            style = TextStyle(
                color = Color(theme.bodyTextColor.value),
                fontSize = 13.sp * fontScale,
            )
        )
        // Only positive volumes are shown. With the preview data, 25 and 12345 get a label passed
        // through toCommaSeparatedString, while -1 shows the name alone.
        if (trend.tweetVolume >= 1) {
            Text(
                text = stringResource(R.string.trend_tweet_count, trend.tweetVolume.toCommaSeparatedString),
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = 12.sp * fontScale,
                )
            )
        }
    }
}

@Preview
@Composable
fun TrendItemPreview() {
    preparePreviewConfig()
    TrendItem(
        trend = FakeTrend(
            name = "なにか",
            tweetVolume = 2
        ),
        fontScale = 1f,
    )
}

@Preview
@Composable
fun TwTrendFragmentScreenPreview() {
    preparePreviewConfig()
    // The view model is built directly and filled with setPreviewData. The third trend's volume of
    // -1 exercises the branch where the count is hidden.
    val viewModel = TwTrendFragmentViewModel()
    viewModel.setPreviewData(
        TwTrendFragmentViewModel.TwTrendFragmentUiState(
            listOf(
                FakeTrend(name = "トレンド1", tweetVolume = 25),
                FakeTrend(name = "トレンド2", tweetVolume = 12345),
                FakeTrend(name = "トレンド3", tweetVolume = -1),
            ),
            listOf(
                TwTrendFragmentViewModel.PlaceSpinnerItem("日本", 23424856),
                TwTrendFragmentViewModel.PlaceSpinnerItem("アメリカ", 23424977),
            ),
        )
    )
    TwTrendFragmentScreen(viewModel = viewModel)
}

/**
 * Replaces the global theme with a fresh Theme and sets the three colors that TrendItem and the
 * screen background read. It also loads FontSize, which is where FontSize.getComposeFontScale
 * later takes its scale.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = Theme()
    Theme.currentTheme.run {
        bodyTextColor.value = -12303292
        dateTextColor.value = -7829368
        bgColor.value = -1
    }
    FontSize.load(100)
}

@Composable
fun TwTrendFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: TwTrendFragmentViewModel,
) {
    // reading the redraw count makes this screen recompose when it changes
    val count = viewModel.redrawCount.collectAsState(0)
    println("TwTrendFragmentScreen: ${count.value}")
    LaunchedEffect(count.value) {
    }

    val listState = rememberLazyListState()
    // Items and the place spinner data are read from the same uiState value, so a single state
    // update changes both together.
    val uiState = viewModel.uiState.collectAsState()
    val items = uiState.value.items

    val theme = Theme.currentTheme

    val isRefreshing = viewModel.isRefreshing.collectAsState()

    val haptics = LocalHapticFeedback.current

    // The pull gesture calls viewModel.refresh(), and the indicator follows isRefreshing, so the
    // view model must reset that flag when the refresh ends. The background uses a fresh Modifier;
    // the caller's modifier goes to the LazyColumn instead.
    PullRefreshLayout(
        refreshing = isRefreshing.value,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier
            .background(theme.bgColor.toColor)
    ) {
        Column {
            // The font scale is read once per composition of the Column and passed to the header
            // and to every row.
            val fontScale = FontSize.getComposeFontScale()

            PlaceSpinnerAndButton(
                state = uiState.value,
                theme = theme,
                fontScale = fontScale,
                viewModel = viewModel,
            )

            // weight(1f) makes the list fill the height left below the header row inside the
            // Column.
            LazyColumn(modifier = modifier.weight(1f), state = listState) {
                // Each trend becomes its own item block, so index and trend are captured per row.
                // The click and long-click handlers pass both to the view model, and the long
                // click also triggers haptic feedback.
                items.forEachIndexed { index, trend ->
                    item {
                        TrendItem(
                            trend = trend,
                            fontScale = fontScale,
                            modifier = Modifier.combinedClickable(
                                onLongClick = {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    println("TwTrendFragmentScreen: onLongClick($index)")
                                    viewModel.onLongClickTrend(index, trend)
                                },
                                onClick = {
                                    println("TwTrendFragmentScreen: onClick($index)")
                                    viewModel.onClickTrend(index, trend)
                                },
                            )
                        )
                        // Only the last row gets the extra spacer. Its size ratio is taken from
                        // the view model.
                        if (index == items.lastIndex) {
                            TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForCompose)
                        }
                    }
                }
            }
        }
    }

    // Reports the list's current index to the view model as the user scrolls. The second callback
    // argument is ignored.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        { index, _ -> viewModel.updateScrollPositionFromScreen(index) },
        listState
    )
    // Applies scroll positions sent by the view model to the same listState, so the list can be
    // moved from outside. These collectors sit outside PullRefreshLayout but act on the list
    // through the shared state.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        viewModel.scrollPositionToScreen,
        listState
    )

    // The small upward and downward shift events are also driven by view model flows acting on
    // listState.
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, listState)
}
