/*
 * Renders a pull-to-refresh list of misskey4j antennas with Jetpack Compose.
 * MkyAntennasFragmentScreen collects the view model's items, refreshing flag, pinned ids and
 * redraw count as state. It builds a LazyColumn of ComposeListItemView rows, with dividers between
 * them and a spacer at the end. Row taps, long presses and pin-icon clicks are passed back to the
 * view model. Scroll position moves both ways: the first visible index is reported to the view
 * model, and positions the view model emits scroll the list. Both previews call
 * preparePreviewConfig first, because the row reads the global Theme and TPConfig values.
 */
package com.fennoria.pf_mky_antennas_fragment

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.InlineTextContent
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeImpl

import misskey4j.entity.Antenna

/**
 * Draws one antenna row: the name takes all width left over by the weight(1f) column, followed by
 * a 48dp pin toggle and a 16dp trailing gap.
 */
@Composable
fun ComposeListItemView(
    antenna: Antenna,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onClickPinned: ((Antenna) -> Unit)? = null,
) {
    // Read on every composition as a percentage, so 100 gives 14sp and 120 gives 14 * 120 / 100 =
    // 16.8sp; toInt drops any fraction of the stored value.
    val textSizeNum = TPConfig.fontSizeList.value.toInt()
    val t = Theme.currentTheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f)
        ) {
            // The map stays empty, so nothing inline is substituted and the text is only the
            // antenna name.
            val inlineContent = mutableMapOf<String, InlineTextContent>()
            val builder = AnnotatedString.Builder()
            builder.append(antenna.name)
            val text = builder.toAnnotatedString()
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start,
                inlineContent = inlineContent,
                style = TextStyle(
                    color = Color(t.bodyTextColor.value),
                    // font size scaled by the configured percentage
                    fontSize = 14.sp * textSizeNum / 100f
                ),
            )
        }
        // Four cases, pinned × light theme: a filled black or blue pin when pinned, and a blank
        // black or white pin when not.
        val id = if (pinned) if (t.isLightTheme) {
            R.drawable.ic_push_pin_black
        } else {
            R.drawable.ic_push_pin_blue2
        } else {
            if (t.isLightTheme) {
                R.drawable.ic_push_pin_blank_black
            } else {
                R.drawable.ic_push_pin_blank_white
            }
        }
        // clickable comes before padding, so the whole 48dp box is the touch target while the icon
        // is drawn in the inner 48 - 2 * 12 = 24dp.
        Image(
            painter = painterResource(id = id),
            contentDescription = if (pinned) "pinned" else "not pinned",
            modifier = Modifier
                .size(48.dp)
                .clickable {
                    println("pinned: $pinned")
                    // With no callback, a click only logs.
                    onClickPinned?.invoke(antenna)
                }
                .padding(12.dp)
        )
        Spacer(
            modifier = Modifier
                .width(16.dp)
        )
    }
}

@Composable
@Preview(
    showBackground = true,
)
/**
 * Config is prepared first because the row reads Theme.currentTheme and TPConfig.fontSizeList
 * while composing.
 */
fun ComposeListItemViewPreview() {
    preparePreviewConfig()
    val antenna = Antenna().apply {
        id = "1"
        createdAt = "2023-07-08T10:22:34.836Z"
        name = "アンテナ名"
        keywords = listOf(listOf("キーワード1"), listOf("キーワード2"))
        excludeKeywords = emptyList()
        src = "all"
        userListId = null
    }
    ComposeListItemView(antenna, false)
}

@Preview
@Composable
fun MkyAntennasFragmentScreenPreview() {
    preparePreviewConfig()
    // setItems seeds the items flow before the screen first collects it, so the preview shows both
    // sample rows.
    val viewModel = MkyAntennasFragmentViewModel()
    viewModel.setItems(
        listOf(
            Antenna().apply {
                id = "1"
                createdAt = "2023-07-08T10:22:34.836Z"
                name = "アンテナ名A"
                keywords = listOf(listOf("キーワード1"), listOf("キーワード2"))
                excludeKeywords = emptyList()
                src = "all"
                userListId = null
            },
            Antenna().apply {
                id = "1"
                createdAt = "2023-07-08T10:22:34.836Z"
                name = "アンテナ名B"
                keywords = listOf(listOf("キーワード1"), listOf("キーワード2"))
                excludeKeywords = emptyList()
                src = "all"
                userListId = null
            },
        )
    )
    MkyAntennasFragmentScreen(viewModel = viewModel )
}

/**
 * Overwrites process-wide singletons: a fresh ThemeImpl, opaque ARGB body and date colours, and a
 * font scale of 100 so text stays at 14sp.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = 0xFFCCCCCC.toInt()
    Theme.currentTheme.dateTextColor.value = 0xFFAAAAAA.toInt()
    TPConfig.fontSizeList.value = 100
}

@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun MkyAntennasFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyAntennasFragmentViewModel
) {
    // The value is only logged; collecting it makes each new count recompose the screen.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    println("MkyAntennasFragmentScreen: $redrawCount")
    val listState = rememberLazyListState()
    val items by viewModel.items.collectAsState()
    val theme = Theme.currentTheme
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The view model owns the refreshing flag; onRefresh only asks for a refresh, and the
    // indicator spins while isRefreshing is true.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = {
            viewModel.refresh()
        },
        refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.toInt().dp
    )
    val haptics = LocalHapticFeedback.current
    val pinnedAntennaIds by viewModel.pinnedAntennaIds.collectAsState()
    // The Box uses a fresh Modifier so it can host the pull-refresh gesture and the overlaid
    // indicator; the caller's modifier goes to the LazyColumn instead.
    Box(
        modifier = Modifier
            .pullRefresh(pullRefreshState),
    ) {
        LazyColumn(
            modifier = modifier.fillMaxHeight(),
            state = listState,
        ) {
            // Items are added without keys, and dividers and the end spacer are separate items. So
            // n antennas give 2n LazyColumn items (n rows, n - 1 dividers, 1 spacer), and antenna
            // i sits at list index 2i. An empty list adds nothing, not even the spacer.
            items.forEachIndexed { index, antenna ->
                item {
                    ComposeListItemView(
                        antenna = antenna,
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
                        onClickPinned = { antenna ->
                            viewModel.toggleAntennaPinned(antenna)
                        },
                        pinned = pinnedAntennaIds.contains(antenna.id),
                    )
                }
                // Dividers go only between rows, never after the last one.
                if (index != items.lastIndex) {
                    item {
                        Divider(color = Color(theme.listDividerColor.value))
                    }
                }
                // spacer below the last item
                if (index == items.lastIndex) {
                    item {
                        // The last antenna is followed by a spacer whose size comes from the view
                        // model's dummySpacerRatio.
                        TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatio)
                    }
                }
            }
        }
        PullRefreshIndicator(
            isRefreshing,
            pullRefreshState,
            Modifier.align(Alignment.TopCenter)
        )
    }

    // derivedStateOf passes on only changes of the index, not pixel offsets within an item, so the
    // effect below restarts only when the top item changes.
    val firstVisibleItemIndex by remember {
        derivedStateOf { listState.firstVisibleItemIndex }
    }
    // Reports the LazyColumn index, which counts dividers, so antenna 3 at the top is reported as
    // 6.
    LaunchedEffect(firstVisibleItemIndex) {
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }

    // Keyed on the view model, so collection runs for as long as that instance is in use and
    // restarts if a different one is passed. Negative positions are ignored. The others jump
    // without animation to that LazyColumn index, which uses the same 2i spacing as the reported
    // one.
    LaunchedEffect(viewModel) {
        viewModel.scrollPositionToScreen.collect { scrollPosition ->
            println("LaunchedEffect, scrollPosition: $scrollPosition")
            if (scrollPosition >= 0) {
                listState.scrollToItem(scrollPosition)
            }
        }
    }
}
