/*
 * Renders a screen of Bluesky lists with Jetpack Compose, backed by BsListsFragmentViewModel.
 * BsListsFragmentScreen collects the view model's items, refresh flag and pinned URIs as state,
 * and draws one ComposeListItemView row per list. Taps, long presses and pin toggles are passed
 * back to the view model. Scroll position flows both ways: the first visible index is pushed to
 * the view model, and indices emitted by scrollPositionToScreen are applied to the list. Previews
 * call preparePreviewConfig to set theme and font size before composing.
 */
package com.fennoria.pf_bsky.lists

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.TPComposeUtil.appendIconInlineContentWithPreview
import com.fennoria.core_compose.TPComposeUtil.backgroundByColorAndGradient
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeImpl
import com.fennoria.shared_core.util.SharedResourceUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun BsListsFragmentScreen(modifier: Modifier = Modifier, viewModel: BsListsFragmentViewModel) {
    // Reading redrawCount subscribes this composable to it, so each new value from the view model
    // forces a recomposition. The keyed effect restarts on each value, but its body is empty.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    println("BsListsFragmentScreen: $redrawCount")
    LaunchedEffect(redrawCount) {
        // ignore
    }
    val state = rememberLazyListState()
    // items is nullable. Null renders no rows at all, while an empty list renders the "no lists"
    // message.
    val items by viewModel.items.collectAsState()
    val composeFontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme

    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The pull distance needed to start a refresh comes from TPConfig and is converted to dp.
    val triggerDistance = TPConfig.swipeRefreshTriggerDistanceDip.value.dp
    val pullRefreshState = rememberPullRefreshState(
        isRefreshing, { viewModel.refresh() },
        refreshThreshold = triggerDistance,
    )

    val haptics = LocalHapticFeedback.current
    // This is kept as a State and read with .value inside each item, so a row's pin flag is
    // whether its uri is contained in the current set.
    val pinnedUrisState = viewModel.pinnedListUris.collectAsState()

    Box(
        modifier = Modifier
            .pullRefresh(pullRefreshState)
    ) {
        LazyColumn(
            modifier.fillMaxSize(),
            state = state,
        ) {
            items?.let {
                if (it.isNotEmpty()) {
                    // Each list becomes its own lazy item. The index is captured for logging and
                    // for the last-row check below.
                    it.forEachIndexed { index, list ->
                        item {
                            ComposeListItemView(
                                list,
                                pinnedUrisState.value.contains(list.uri),
                                modifier = Modifier.combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("BsListsFragmentScreen: onLongClick($index)")
                                        viewModel.showContextMenu(list)
                                    },
                                    onClick = {
                                        println("BsListsFragmentScreen: onClick($index)")
                                        viewModel.showDetail(list)
                                    },
                                ),
                                onToggleListPinned = { item ->
                                    viewModel.toggleListPinned(item)
                                },
                            )
                            // The first argument is true only for the final row. For example, with
                            // three lists, only index 2 matches lastIndex.
                            TPComposeUtil.DividerAndSpacer(
                                index == items?.lastIndex,
                                theme,
                                viewModel.getDummySpacerRatioForCompose()
                            )
                        }
                    }
                } else {
                    item {
                        Text(
                            stringResource(id = R.string.no_lists_yet),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            style = TextStyle(
                                color = Color(theme.bodyTextColor.value),
                                fontSize = 14.sp * composeFontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily,
                            ),
                            textAlign = TextAlign.Start
                        )
                    }
                }
            }
        }
        // Declared after the LazyColumn inside the Box, so it draws on top of the list, centered
        // at the top.
        PullRefreshIndicator(isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
    }

    // derivedStateOf makes the effect key change only when the index itself changes, not on every
    // pixel of scroll offset.
    val firstVisibleItemIndex by remember { derivedStateOf { state.firstVisibleItemIndex } }
    LaunchedEffect(firstVisibleItemIndex) {
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }
    // Keyed on the view model, so one collector runs per view model. Negative values are ignored:
    // an emitted -1 does nothing, while 5 jumps to item 5 without animation.
    LaunchedEffect(viewModel) {
        viewModel.scrollPositionToScreen
            .collect {
                println("LaunchedEffect, scrollPosition: $it")
                if (it >= 0) {
                    state.scrollToItem(it)
                }
            }
    }
}

/**
 * Draws one list row: the avatar, the name with an optional moderation icon, the description, and
 * a pin toggle. If onToggleListPinned is null, tapping the pin only logs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ComposeListItemView(
    list: GraphDefsListView,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onToggleListPinned: ((GraphDefsListView) -> Unit)? = null,
) {
    val composeFontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme

    // The caller's modifier comes first, so its click handlers cover the whole row, including its
    // background and padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .backgroundByColorAndGradient(
                theme.bgColor,
                theme.bgGradDiffLevel,
                theme.customBg,
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fallback TPIcons.BlueskyUserList icon is used when the helper does not use the
        // avatar. The size scales with the font scale; at scale 1.0 it is 28dp, with 4dp of inner
        // padding.
        Image(
            painter = TPComposeUtil.resolveUserIconPainter(
                list.avatar,
                TPIcons.BlueskyUserList
            ),
            contentDescription = "icon",
            modifier = Modifier
                .size(28.dp * composeFontScale)
                .padding(4.dp)
                .clip(RoundedCornerShape(10)),
        )
        // weight(1f) gives the text column all the width left between the avatar and the pin icon.
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f),
        ) {
            // The helper fills this map while the annotated string is built. The map is then
            // handed to Text as inlineContent, so the icon id written into the string can be
            // resolved. It is rebuilt on every composition.
            val iconIdMap = mutableMapOf<String, InlineTextContent>()
            Text(
                buildAnnotatedString {
                    // moderation lists get a leading icon
                    if (list.purpose == "app.bsky.graph.defs#modlist") {
                        // The inspection-mode flag lets the helper tell a preview apart from a
                        // real run.
                        appendIconInlineContentWithPreview(
                            iconIdMap,
                            LocalInspectionMode.current,
                            TPIcons.Moderation,
                            "moderation list",
                        )
                    }
                    append(list.name)
                },
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start,
                inlineContent = iconIdMap,
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.sp * composeFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
            // A null description renders as empty text, so the row still has its second line.
            Text(
                list.description ?: "",
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = 10.sp * composeFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
        }
        // The drawable depends on both the pinned state and whether the theme is light.
        val icon =
            SharedResourceUtil.getPinnedDrawableResource(pinned, theme.isLightTheme)
        // Padding comes after clickable, so the whole 48dp box is tappable while the icon itself
        // draws within the inner 24dp.
        Image(
            painter = painterResource(id = icon),
            contentDescription = if (pinned) "pinned" else "not pinned",
            modifier = Modifier
                .size(48.dp)
                .clickable {
                    println("pinned: $pinned")
                    onToggleListPinned?.invoke(list)
                }
                .padding(12.dp),
        )
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Previews the empty-list branch, which shows the "no lists" message.
 */
@Preview("no items", heightDp = 320)
@Composable
fun BsListsFragmentScreenPreview_noItems() {
    preparePreviewConfig()
    val model = BsListsFragmentViewModel()
    model.setPreviewItems(listOf())
    BsListsFragmentScreen(viewModel = model)
}

/**
 * Previews a single unpinned row built from sample data with no avatar.
 */
@Preview(name = "1件", heightDp = 320)
@Composable
fun ComposeListItemViewPreview() {
    preparePreviewConfig()
    val item = GraphDefsListView()
    item.uri = "at:xxx"
    item.cid = "1"
    item.creator = ActorDefsProfileView().apply {
        did = "xxx"
        handle = "sample-user.example"
        displayName = "表示名"
    }
    item.name = "リスト名"
    item.description = "説明文"
    ComposeListItemView(
        list = item,
        pinned = false,
    )
}

/**
 * Must run before composing, because both composables read Theme.currentTheme and
 * FontSize.composeFontScale. It installs a fresh ThemeImpl and sets its body and date text colors.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = android.graphics.Color.DKGRAY
    Theme.currentTheme.dateTextColor.value = android.graphics.Color.GRAY
    FontSize.load(100)
}
