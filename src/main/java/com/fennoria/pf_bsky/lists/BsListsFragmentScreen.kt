/*
 * Shows the user's Bluesky lists in a pull-to-refresh column backed by BsListsFragmentViewModel,
 * with a preview for the empty state. The screen collects the view model's items, refresh flag,
 * pinned URIs and redraw counter as Compose state. It sends row taps, long presses and pin taps
 * back to the view model. It also ties its LazyListState to the view model's scroll-position and
 * small-shift events in both directions. ComposeListItemView draws one row: avatar, name with an
 * optional moderation icon, description, and a pin toggle.
 */
package com.fennoria.pf_bsky.lists

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedResourceUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

@Suppress("unused")
@Composable
fun BsListsFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: BsListsFragmentViewModel,
) {
    // Reading this value in the println below makes the screen recompose each time the view model
    // emits a new count, so values read directly, such as FontSize.composeFontScale and
    // Theme.currentTheme, are read again.
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("BsListsFragmentScreen: $redrawCount")
    // only for redraw
    LaunchedEffect(redrawCount) {
    }

    // The same list state is handed to the LazyColumn and to the four event collectors at the end,
    // so scroll reports and scroll commands act on one list.
    val lazyListState = rememberLazyListState()

    val items by viewModel.items.collectAsState()
    val composeFontScale = FontSize.composeFontScale
    val currentTheme = Theme.currentTheme

    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val hapticFeedback: HapticFeedback = LocalHapticFeedback.current
    val pinnedListUris by viewModel.pinnedListUris.collectAsState()
    // A pull gesture calls refresh, and the spinner shows for as long as the view model's
    // isRefreshing is true.
    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
    ) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = lazyListState
        ) {
            // Null items render an empty column with no message; the "no lists" text appears only
            // for a non-null empty list.
            if (items != null) {
                if (!items.isNullOrEmpty()) {
                    items?.forEachIndexed { index, list: GraphDefsListView ->
                        item {
                            // The pinned check runs inside the item, so each row reflects the
                            // latest pinnedListUris and shows the filled or outline pin icon.
                            val isPinned = pinnedListUris.contains(list.uri)
                            // The row's own modifier handles tapping the row, which opens the
                            // detail, and long pressing it, which gives haptic feedback and opens
                            // the context menu. The onClick parameter is only wired to the pin
                            // icon and toggles pinning.
                            ComposeListItemView(
                                list = list,
                                isPinned = isPinned,
                                modifier = Modifier.combinedClickable(
                                    onLongClick = {
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("BsListsFragmentScreen: onLongClick($index)")
                                        viewModel.showContextMenu(list)
                                    },
                                    onClick = {
                                        println("BsListsFragmentScreen: onClick($index)")
                                        viewModel.showDetail(list)
                                    }
                                ),
                                onClick = { targetList ->
                                    viewModel.toggleListPinned(targetList)
                                },
                            )
                            // isLast is true only for the final index, for example index 2 of
                            // three lists, letting the divider helper treat the last row
                            // differently.
                            TPComposeUtil.DividerAndSpacer(
                                isLast = items?.let { itemList -> index == itemList.lastIndex } ?: false,
                                theme = currentTheme,
                                spacerHeightRate = viewModel.dummySpacerRatioForCompose
                            )
                        }
                    }
                } else {
                    // The empty-state message follows the current theme's body colour and is
                    // scaled by the font scale, for example 14sp × 1.2 = 16.8sp.
                    item {
                        Text(
                            text = stringResource(id = R.string.no_lists_yet),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            style = TextStyle(
                                color = currentTheme.bodyTextColor.toColor,
                                fontSize = 14.sp * composeFontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily,
                            ),
                            textAlign = TextAlign.Start,
                        )
                    }
                }
            }
        }
    }

    val composeCollectListEvent = TPComposeCollectListEvent

    // Reports the list's position to the view model; the second callback argument is ignored.
    composeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        listState = lazyListState,
        updateScrollPositionFromScreen = { position, _ -> viewModel.updateScrollPositionFromScreen(position) }
    )
    // The view model can request scrolls to a position through this flow and nudge the list up or
    // down slightly through the two collectors below.
    composeCollectListEvent.CollectScrollPositionToScreen(
        listState = lazyListState,
        scrollPositionToScreen = viewModel.scrollPositionToScreen
    )
    composeCollectListEvent.CollectShiftUpLittleEvent(
        listState = lazyListState,
        shiftUpLittleEvent = viewModel.shiftUpLittleEvent
    )
    composeCollectListEvent.CollectShiftDownLittleEvent(
        listState = lazyListState,
        shiftDownLittleEvent = viewModel.shiftDownLittleEvent
    )
}

@Preview
@Composable
fun BsListsFragmentScreenPreview_noItems() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // Setting previewItems to an empty list makes the preview render the "no lists yet" message
    // instead of rows.
    val timelineViewModel = BsListsFragmentViewModel().apply {
        previewItems = emptyList()
    }
    BsListsFragmentScreen(viewModel = timelineViewModel)
}

@Composable
fun ComposeListItemView(
    list: GraphDefsListView,
    isPinned: Boolean,
    modifier: Modifier = Modifier,
    onClick: ((GraphDefsListView) -> Unit)? = null
) {
    val composeFontScale = FontSize.composeFontScale
    val currentTheme = Theme.currentTheme
    // The caller's modifier comes first, so its click handlers cover the whole row. The padding is
    // applied after the background, so the themed background also fills the 8dp padding.
    Row(
        modifier = with(TPComposeUtil) {
            modifier.fillMaxWidth().backgroundByColorAndGradient(
                backgroundColor = currentTheme.bgColor,
                bgGradDiffLevel = currentTheme.bgGradDiffLevel,
                customBg = currentTheme.customBg,
            )
        }
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // アイコン
        val uri = list.avatar

        // The avatar URL goes to the painter resolver with the list icon as its default. The icon
        // is 28dp times the font scale, for example 42dp at a scale of 1.5, minus 4dp padding on
        // each side.
        Image(
            painter = TPComposeUtil.resolveUserIconPainter(
                url = uri,
                defaultIcon = TPIcons.blueskyUserList
            ),
            contentDescription = "icon",
            modifier = Modifier
                .size(28.dp * composeFontScale)
                .padding(4.dp)
                .clip(RoundedCornerShape(10)),
        )
        // テキストカラム
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f)
        ) {
            // appendIconInlineContentWithPreview fills this map while the string is built. The
            // same map must then be passed to Text as inlineContent for the icon placeholder to be
            // drawn.
            val inlineContentMap = mutableMapOf<String, InlineTextContent>()
            val annotatedText = buildAnnotatedString {
                // Only lists whose purpose equals the moderation-list identifier get the
                // moderation icon in front of their name. The current inspection mode is passed
                // on, so the helper knows when it runs in a preview.
                if (list.purpose == "app.bsky.graph.defs#modlist") {
                    with(TPComposeUtil) { appendIconInlineContentWithPreview(
                        inlineContentMap,
                        LocalInspectionMode.current,
                        TPIcons.moderation,
                        "moderation list",
                    ) }
                }
                // The name is appended after any icon, so the icon always sits at the start of the
                // line.
                append(list.name)
            }
            Text(
                text = annotatedText,
                modifier = Modifier.fillMaxWidth(),
                inlineContent = inlineContentMap,
                style = TextStyle(
                    color = Color(currentTheme.bodyTextColor.value),
                    fontSize = 14.sp * composeFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
                textAlign = TextAlign.Start,
            )
            // A null description is shown as an empty string in the smaller 10sp date colour.
            Text(
                text = list.description ?: "",
                modifier = Modifier,
                style = TextStyle(
                    color = Color(currentTheme.dateTextColor.value),
                    fontSize = 10.sp * composeFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
                textAlign = TextAlign.Start,
            )
        }
        // ピン打ち状態アイコン
        Image(
            painter = painterResource(SharedResourceUtil.getPinnedDrawableResource(isPinned, currentTheme.isLightTheme)),
            contentDescription = if (isPinned) "pinned" else "not pinned",
            modifier = Modifier
                .size(48.dp)
                .clickable {
                    // The size is set before clickable and the padding after it. This gives a 48dp
                    // touch target around a 24dp drawn icon. Taps here are handled by this image
                    // and do not reach the row's click handlers.
                    println("pinned: $isPinned")
                    // With no onClick supplied, as in the item preview, tapping the pin only
                    // prints the state.
                    onClick?.invoke(list)
                }
                .padding(12.dp)
        )
        // Keeps a fixed 16dp gap between the pin icon and the row's right edge.
        Spacer(
            modifier = Modifier
                .width(16.dp)
        )
    }
}

@Preview
@Composable
fun ComposeListItemViewPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The sample list sets no avatar or purpose, so the preview shows the default list icon and no
    // moderation icon.
    val list = GraphDefsListView().apply {
        uri = "at:xxx"
        cid = "1"
        creator = ActorDefsProfileView().also {
            it.did = "xxx"
            it.handle = "user.example"
            it.displayName = "表示名"
        }
        name = "リスト名"
        description = "説明文"
    }
    ComposeListItemView(
        list = list,
        isPinned = false,
    )
}
