/*
 * The Mastodon lists tab's screen. Its source was not among the files (the fragment calls
 * MstListsFragmentScreen(viewModel)); written in the form of the Misskey lists tab's screen, a
 * Mastodon list showing its title and replies policy in place of the member count.
 */
package com.fennoria.pf_fediverse.mst_lists

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedResourceUtil
import mastodon4j.api.entity.MstList

/**
 * One row per Mastodon list: the title on the first line, the replies policy below it, and a pin
 * icon at the end that calls onPinnedToggle. A divider is drawn underneath every row except the
 * last. The screen attaches tap and long-press handling through modifier.
 */
@Composable
fun ComposeListItemView(
    list: MstList,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onPinnedToggle: ((MstList) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    isLast: Boolean = false,
) {
    val name = list.title
    // Both base sizes are multiplied by this factor: 14sp for the title and 10sp for the replies
    // policy.
    val composeFontScale = FontSize.getComposeFontScale()
    val currentTheme = Theme.currentTheme

    // backgroundByColorAndGradient is called inside with(TPComposeUtil) so it can be applied to
    // the caller's modifier with the theme's colour, gradient level and custom background.
    // IntrinsicSize.Min makes the row exactly as tall as its content needs.
    Row(
        modifier = with(TPComposeUtil) {
            modifier.fillMaxWidth().backgroundByColorAndGradient(
                currentTheme.bgColor,
                currentTheme.bgGradDiffLevel,
                currentTheme.customBg
            )
        }
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column whatever width is left after the 48dp pin icon
                // and the 16dp spacer, so a long title wraps instead of pushing the icon off the
                // row. A list with no replies policy shows an empty second line.
                Column(
                    modifier = Modifier
                        .padding(8.dp)
                        .weight(1f)
                ) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 一行目：リスト名
                        Text(
                            text = name,
                            modifier = Modifier,
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(currentTheme.bodyTextColor.value),
                                fontSize = 14.sp * composeFontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily
                            ),
                        )
                    }
                    // 二行目：返信の表示範囲
                    Text(
                        text = list.repliesPolicy?.value ?: "",
                        modifier = Modifier,
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = Color(currentTheme.dateTextColor.value),
                            fontSize = 10.sp * composeFontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily
                        ),
                    )
                }
                // ==========ピン止め ここから
                Image(
                    painter = painterResource(SharedResourceUtil.getPinnedDrawableResource(pinned, currentTheme.isLightTheme)),
                    contentDescription = if (pinned) "pinned" else "not pinned",
                    modifier = Modifier
                        .size(48.dp)
                        .clickable {
                            // pinned here is the value captured when the row was composed, not a
                            // value read at the moment of the tap.
                            println("pinned: $pinned")
                            // With no onPinnedToggle, a tap on the icon does nothing beyond the
                            // log line.
                            onPinnedToggle?.invoke(list)
                        }
                        .padding(12.dp)
                )
                // ==========ピン止め ここまで
                Spacer(modifier = Modifier.width(16.dp))
            }

            // isLast leaves the final row without a divider.
            if (!isLast) {
                Divider(
                    color = Color(currentTheme.listDividerColor.value),
                )
            }
        }
    }
}



/**
 * リスト一覧画面
 */
@Composable
fun MstListsFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MstListsFragmentViewModel
) {
    // The count is read only so that a change forces a recomposition; println writes it to
    // standard output.
    val redrawCount by viewModel.redrawCount.collectAsState(0) // 明示的な再描画用イベント
    println("MstListsFragmentScreen: " + redrawCount)

    // Keyed on the redraw count; the effect itself does nothing
    LaunchedEffect(redrawCount) {
    }

    // This one list state is shared by the LazyColumn and all four collectors at the end, so
    // scroll reports and scroll commands act on the same position.
    val listState = rememberLazyListState()

    // items and pinnedListIds are both taken from the same uiState snapshot, so a row's pin icon
    // always matches the list it is drawn for.
    val uiState by viewModel.uiState.collectAsState()
    val items = uiState.items
    val composeFontScale = FontSize.getComposeFontScale()
    val currentTheme = Theme.currentTheme
    // isRefreshing drives the pull indicator, and pulling past the threshold calls
    // viewModel.refresh().
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val haptics = LocalHapticFeedback.current
    val pinnedListIds = uiState.pinnedListIds

    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
    ) {
        // While uiState.loading is true, no items are emitted and the column stays empty. Once
        // loading ends, it shows either the rows or the single no-lists message.
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState
        ) {
            // loading
            if (!uiState.loading) {
                // リストが入っている
                if (items.isNotEmpty()) {
                    // Each list becomes its own item. No keys are given, so items are identified
                    // by their index in the list.
                    items.forEachIndexed { index, list ->
                        item {
                            // A row counts as pinned when its list id is in pinnedListIds.
                            val pinned = pinnedListIds.contains(list.id)
                            // Taps and long presses go through viewModel.listener, and a long
                            // press triggers haptic feedback first.
                            ComposeListItemView(
                                list = list,
                                pinned = pinned,
                                modifier = Modifier
                                    .combinedClickable(
                                        onLongClick = {
                                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                            println("MstListsFragmentScreen: onLongClick($index)")
                                            viewModel.listener.onLongClick(list)
                                        },
                                        onClick = {
                                            println("MstListsFragmentScreen: onClick($index)")
                                            viewModel.listener.onClick(list)
                                        },
                                    ),
                                onPinnedToggle = { l -> viewModel.listener.toggleListPinned(l) },
                                isLast = index == items.lastIndex
                            )
                            // The last row's item also holds TPComposeUtil's spacer, sized by
                            // dummySpacerRatioForCompose, so the spacer scrolls together with that
                            // row.
                            if (index == items.lastIndex) {
                                TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForCompose)
                            }
                        }
                    }
                } else {
                    // no items
                    item {
                        // This message is shown only after loading has finished with zero lists.
                        Text(
                            text = stringResource(R.string.no_lists_yet),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(currentTheme.bodyTextColor.value),
                                fontSize = 14.sp * composeFontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily
                            )
                        )
                    }
                }
            }
        }
    }

    // Position changes in listState reach the view model through updateScrollPositionFromScreen.
    // LazyColumnFragmentDelegate reads that value to choose between reloading (at 0) and scrolling
    // to the top, and saves it in onSaveInstanceState.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        { index, _ ->
            viewModel.updateScrollPositionFromScreen(index)
        },
        listState
    )

    // This runs the other way: a position pushed by updateScrollPositionToScreen (0 for scroll to
    // top, itemCount - 1 for scroll to bottom, or the restored saved position) is applied to
    // listState.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        viewModel.scrollPositionToScreen,
        listState
    )

    // The view model's shiftUpLittleEvent flow is applied to the same listState.
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(
        viewModel.shiftUpLittleEvent,
        listState
    )

    // shiftDownLittleEvent is the matching flow for the opposite direction, also applied to
    // listState.
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(
        viewModel.shiftDownLittleEvent,
        listState
    )
}
