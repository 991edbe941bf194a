/*
 * Draws a Compose screen listing clips from MkyClipsFragmentViewModel, with pull-to-refresh, a pin
 * toggle on each row, tap and long-press actions, and scroll position kept in step in both
 * directions. MkyClipsFragmentScreen collects items, pinned ids, the refreshing flag and a redraw
 * counter from the view model, builds one ComposeListItemView per clip, and sends user actions
 * back to the view model. The screen reports its first visible lazy index to the view model, and
 * the view model pushes scroll targets back through a flow. Each preview first calls
 * preparePreviewConfig, because the composables read the shared Theme and TPConfig state while
 * composing.
 */
package com.fennoria.pf_mky_clips_fragment

import android.content.res.Configuration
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeImpl

import misskey4j.entity.Clip

/**
 * Draws one clip row with three parts: a text column that takes the spare width, a pin toggle
 * icon, and a trailing gap. Both text sizes treat TPConfig.fontSizeList as a percentage of a base
 * size.
 */
@Composable
fun ComposeListItemView(
    clip: Clip,
    pinned: Boolean,
    isPreview: Boolean,
    modifier: Modifier = Modifier,
    onClickPinned: ((Clip) -> Unit)? = null
) {
    val textScale = TPConfig.fontSizeList.value
    val theme = Theme.currentTheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts whatever width the 48dp icon and the 16dp spacer leave, so
        // long names wrap instead of pushing the icon off the row.
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f),
        ) {
            // A new map is made on each composition. It is handed to the inline icon helper
            // together with the string builder, and then to Text, so any placeholders appended to
            // the string can be resolved.
            val inlineContentMap = mutableMapOf<String, InlineTextContent>()
            val text = buildAnnotatedString {
                // A clip that is not public gets an icon in front of its name; a public clip shows
                // its name alone.
                if (!clip.isPublic) {
                    TPComposeUtil.appendIconInlineContent(
                        this,
                        inlineContentMap,
                        isPreview,
                        TPIcons.protected,
                        "Private"
                    )
                }
                append(clip.name)
            }
            // The title is 14sp scaled by the percentage: a setting of 100 gives 14sp and 150
            // gives 21sp.
            Text(
                text,
                modifier = Modifier
                    .fillMaxWidth(),
                textAlign = TextAlign.Start,
                inlineContent = inlineContentMap,
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp * textScale / 100
                ),
            )
            // A null description becomes an empty string, so the column keeps the same two-Text
            // layout either way.
            Text(
                clip.description ?: "",
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = 10.sp * textScale / 100
                ),
            )
        }

        // The drawable is chosen from two conditions, pinned or not and light theme or not, which
        // gives four possible icons.
        Image(
            painterResource(
                if (pinned) {
                    if (theme.isLightTheme) {
                        R.drawable.ic_push_pin_black
                    } else {
                        R.drawable.ic_push_pin_blue2
                    }
                } else {
                    if (theme.isLightTheme) {
                        R.drawable.ic_push_pin_blank_black
                    } else {
                        R.drawable.ic_push_pin_blank_white
                    }
                }
            ),
            contentDescription = if (pinned) "pinned" else "not pinned",
            modifier = Modifier
                .size(48.dp)
                .clickable {
                    println("pinned: $pinned")
                    // clickable comes after size(48.dp) and before padding(12.dp), so the whole
                    // 48dp square takes taps while the icon is drawn inset. With a null callback,
                    // a tap only prints the log line.
                    onClickPinned?.invoke(clip)
                }
                .padding(12.dp),
        )

        Spacer(modifier = Modifier.width(16.dp))
    }
}

@Preview(
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    name = "noItems"
)
@Composable
fun ComposeListItemViewPreview() {
    // This must run before the row is built, because the row reads Theme.currentTheme and
    // TPConfig.fontSizeList during composition.
    preparePreviewConfig()
    val clip = Clip()
    clip.id = "1"
    clip.createdAt = "2023-07-08T10:22:34.836Z"
    clip.name = "クリップ名"
    clip.description = "説明文"
    ComposeListItemView(clip, pinned = false, isPreview = true)
}

/**
 * Shows the clip list inside a pull-to-refresh Box and keeps the list's scroll position in step
 * with the view model.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun MkyClipsFragmentScreen(modifier: Modifier = Modifier, viewModel: MkyClipsFragmentViewModel) {
    // The value is only logged, but collecting it makes the screen recompose each time the view
    // model changes the counter.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    println("MkyClipsFragmentScreen: $redrawCount")
    val listState = rememberLazyListState()
    val items by viewModel.items.collectAsState()
    val theme = Theme.currentTheme
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The indicator follows isRefreshing from the view model. A pull past the configured distance
    // in dp only calls refresh(), and the spinner stays until that flag turns false.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = {
            viewModel.refresh()
        },
        refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.dp
    )
    val haptics = LocalHapticFeedback.current
    // Each row checks its id against this collection, so a change to the pinned ids redraws the
    // pin icons.
    val pinnedClipIds by viewModel.pinnedClipIds.collectAsState()
    Box(
        Modifier
            .pullRefresh(pullRefreshState)
    ) {
        LazyColumn(
            state = listState,
            modifier = modifier
                .fillMaxHeight()
        ) {
            // A null items value leaves the list blank with no message. Only a non-null empty list
            // shows the no_clips text.
            if (items != null) {
                if (!items.isNullOrEmpty()) {
                    // Each clip adds its own lazy items: its row, then a divider unless it is the
                    // last clip, and after the last clip a dummy spacer. Two clips give row,
                    // divider, row, spacer, which is four lazy items, with the second clip at lazy
                    // index 2.
                    items?.forEachIndexed { index, clip ->
                        item {
                            // The row-wide combinedClickable is passed as the fourth positional
                            // argument. Taps on the pin icon are taken by the icon's own clickable
                            // instead.
                            ComposeListItemView(
                                clip,
                                pinned = pinnedClipIds.contains(clip.id),
                                isPreview = viewModel.isPreview,
                                Modifier.combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("MkyClipsFragmentScreen: onLongClick($index)")
                                        viewModel.showContextMenu(clip)
                                    },
                                    onClick = {
                                        println("MkyClipsFragmentScreen: onClick($index)")
                                        viewModel.showDetail(clip)
                                    },
                                ),
                                onClickPinned = { clip1 ->
                                    viewModel.toggleClipPinned(clip1)
                                }
                            )
                        }
                        if (index == items?.lastIndex) {
                            // divider は不要
                        } else {
                            item {
                                Divider(color = Color(theme.listDividerColor.value))
                            }
                        }
                        if (index == items?.lastIndex) {
                            item {
                                // Pads the end of the list by an amount based on dummySpacerRatio.
                                TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatio)
                            }
                        }
                    }
                } else {
                    item {
                        val textScale = TPConfig.fontSizeList.value
                        Text(
                            stringResource(R.string.no_clips),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(theme.bodyTextColor.value),
                                fontSize = 14.sp * textScale / 100
                            ),
                        )
                    }
                }
            }
        }
        // It is placed after the LazyColumn in the Box, so it draws on top of the list at the top
        // center.
        PullRefreshIndicator(
            isRefreshing,
            pullRefreshState,
            Modifier
                .align(Alignment.TopCenter),
        )
    }

    // derivedStateOf changes only when the index itself changes, not on every scroll pixel, so the
    // effect below restarts only then. The index counts dividers and the spacer, not only clips.
    val firstVisibleItemIndex by remember {
        derivedStateOf { listState.firstVisibleItemIndex }
    }

    // Each new index cancels the previous run and reports the new position to the view model.
    LaunchedEffect(firstVisibleItemIndex) {
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }

    // The collection is keyed on the view model instance, so it runs for as long as the screen is
    // shown and restarts only with a new view model.
    LaunchedEffect(viewModel) {
        viewModel.scrollPositionToScreen.collect { scrollPosition ->
            println("LaunchedEffect, scrollPosition: $scrollPosition")
            // Negative positions are ignored. Other values jump straight to that lazy index with
            // no animation, so 2 lands on the second clip when a divider sits between the clips.
            if (scrollPosition >= 0) {
                listState.scrollToItem(scrollPosition)
            }
        }
    }
}

@Preview(
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    name = "normal"
)
@Composable
fun MkyClipsFragmentScreenPreview() {
    preparePreviewConfig()
    val vm = MkyClipsFragmentViewModel()
    val clip1 = Clip()
    clip1.id = "1"
    clip1.createdAt = "2023-07-08T10:22:34.836Z"
    clip1.name = "クリップ名A"
    clip1.description = null
    val clip2 = Clip()
    clip2.id = "1"
    clip2.createdAt = "2023-07-08T10:22:34.836Z"
    clip2.name = "クリップ名B"
    // A long description with a line break, to show how the second Text wraps.
    clip2.description = "すごく長い説明文が書いてあることも想定したいなと思っています。そうはいってもなかなか長い説明文というのはダミーで書くのも難しいんですよね。\nなかなかいい文章が思いつかないものです。"
    clip2.isPublic = true
    // Loads the two sample clips into the view model in place of a real fetch.
    vm.setPreviewItems(listOf(clip1, clip2))
    MkyClipsFragmentScreen(viewModel = vm)
}

@Preview(
    showBackground = true,
    uiMode = Configuration.UI_MODE_NIGHT_NO,
    name = "noItems"
)
@Composable
fun MkyClipsFragmentScreenPreview_noItems() {
    preparePreviewConfig()
    val vm = MkyClipsFragmentViewModel()
    // An empty, non-null list, so this preview shows the no_clips message.
    vm.setPreviewItems(listOf())
    MkyClipsFragmentScreen(viewModel = vm)
}

/**
 * Sets global theme and config objects, so the values stay in effect for anything else that reads
 * them later in the same process.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = 0xFFcccccc.toInt()
    Theme.currentTheme.dateTextColor.value = 0xFFaaaaaa.toInt()

    // 100 leaves every scaled text size at its base value.
    TPConfig.fontSizeList.value = 100
}
