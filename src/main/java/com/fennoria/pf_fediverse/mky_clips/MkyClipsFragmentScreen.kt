/*
 * Shows a pull-to-refresh list of Misskey clips held in a view model's state flows. Each row shows
 * the clip name, with a lock icon for non-public clips, its description and a pin toggle. A tap
 * calls showDetail, a long press gives haptic feedback and calls showContextMenu, and the pin
 * image calls toggleClipPinned. One LazyListState reports the scroll position to the view model
 * and also receives the view model's scroll and shift events. The previews build a view model
 * through setPreviewItems.
 */
package com.fennoria.pf_fediverse.mky_clips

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
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedResourceUtil

import misskey4j.entity.Clip

@Suppress("UNUSED_EXPRESSION")
@Composable
fun MkyClipsFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyClipsFragmentViewModel,
) {
    // Reading redrawCount through a delegate makes this composable recompose whenever the counter
    // emits, even though the LaunchedEffect body below is empty. The value is 0 until the first
    // emission.
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("MkyClipsFragmentScreen: $redrawCount")
    LaunchedEffect(key1 = redrawCount) {
        // redrawCount をトリガーとして Column 以下で再描画
    }
    // The LazyColumn and the scroll collectors at the end share this one state, so scrolls started
    // by the view model move the list on screen and user scrolls are reported back.
    val listState = rememberLazyListState()

    // There are three cases: null draws no rows at all, an empty list draws the no_clips message,
    // and a non-empty list draws one row per clip.
    val items: List<Clip>? by viewModel.items.collectAsState()
    val theme = Theme.currentTheme
    val isRefreshing: Boolean by viewModel.isRefreshing.collectAsState()
    val haptics = LocalHapticFeedback.current
    // Each row checks its pin state with a linear contains on this list. A change here recomposes
    // the rows so their pin icons update.
    val pinnedClipIds: List<String> by viewModel.pinnedClipIds.collectAsState()
    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() }) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState,
        ) {
            if (items != null) {
                if (!items.isNullOrEmpty()) {
                    // Each clip becomes its own lazy item. The captured index is used for the
                    // last-row divider check and the click logs.
                    items?.forEachIndexed { index, clip ->
                        item {
                            val isPinned = pinnedClipIds.contains(clip.id)
                            ComposeListItemView(
                                modifier = Modifier
                                    .combinedClickable(
                                        onLongClick = {
                                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                            println("MkyClipsFragmentScreen: onLongClick($index)")
                                            viewModel.showContextMenu(clip)
                                        },
                                        onClick = {
                                            println("MkyClipsFragmentScreen: onClick($index)")
                                            viewModel.showDetail(clip)
                                        }
                                    ),
                                clip = clip,
                                pinned = isPinned,
                                onPin = { targetClip ->
                                    viewModel.toggleClipPinned(targetClip)
                                },
                            )
                            // The first argument is true only for the final row. For three clips,
                            // only index 2 passes true.
                            TPComposeUtil.DividerAndSpacer(
                                index == items?.lastIndex,
                                theme,
                                viewModel.dummySpacerRatioForCompose
                            )
                        }
                    }
                } else {
                    item {
                        // The base size is 14 multiplied by the user's font scale. For example, a
                        // scale of 1.2 gives 16.8sp.
                        val fontScale = FontSize.getComposeFontScale()
                        Text(
                            text = stringResource(id = R.string.no_clips),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = Color(theme.bodyTextColor.value),
                                fontSize = 14.dp.value.sp * fontScale
                            ),
                        )
                    }
                }
            }
        }
    }
    // Only the index is forwarded to the view model; the second value the callback supplies is
    // ignored.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        updateScrollPositionFromScreen = { index, _ -> viewModel.updateScrollPositionFromScreen(index) },
        listState = listState
    )

    // These collectors sit outside PullRefreshLayout but act on the same listState. Each event
    // emitted by the view model scrolls the list that is drawn above.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(viewModel.scrollPositionToScreen, listState)
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, listState)

}


/**
 * Draws one clip row in three parts. A text column weighted to take all leftover width, a fixed
 * 48dp pin image, and a 16dp trailing spacer. The caller's modifier goes first in the chain, so
 * click handlers passed in cover the whole row, padding included.
 */
@Composable
fun ComposeListItemView(
    clip: Clip,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onPin: ((Clip) -> Unit)? = null,
) {
    val fontScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f),
        ) {
            // The icon helper fills this map while the string is built. It must then be passed to
            // the Text below so the "Private" placeholder resolves to the icon. The map is rebuilt
            // on every composition.
            val inlineContent = mutableMapOf<String, InlineTextContent>()
            val name = buildAnnotatedString {
                // The lock icon is prepended only when the clip is not public. Public clips show
                // just their name.
                if (clip.isPublic.not()) {
                    with(TPComposeUtil) {
                        appendIconInlineContentWithPreview(
                            inlineContentMap = inlineContent,
                            isPreview = LocalInspectionMode.current,
                            iconWithColor = TPIcons.protected,
                            inlineContentId = "Private",
                        )
                    }
                }
                append(clip.name)
            }
            Text(
                text = name,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start,
                inlineContent = inlineContent,
                style = TextStyle(
                    color = Color(theme.bodyTextColor.value),
                    fontSize = 14.dp.value.sp * fontScale
                )
            )
            // A null description renders as an empty string, so the second Text stays in the
            // layout either way.
            Text(
                text = clip.description ?: "",
                modifier = Modifier,
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(theme.dateTextColor.value),
                    fontSize = 10.dp.value.sp * fontScale
                )
            )
        }
        // The drawable depends on both the pinned flag and whether the theme is light. Because
        // clickable comes before padding, the whole 48dp box is tappable, while the icon is drawn
        // in the 24dp left after the 12dp padding on each side.
        Image(
            painter = painterResource(
                id = SharedResourceUtil.getPinnedDrawableResource(
                    pinned,
                    theme.isLightTheme
                )
            ),
            contentDescription = if (pinned) "pinned" else "not pinned",
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = {
                    println("pinned: $pinned")
                    onPin?.invoke(clip)
                })
                .padding(12.dp),
        )
        Spacer(modifier = Modifier.width(16.dp))
    }
}

@Preview
@Composable
fun ComposeListItemViewPreview() {
    // Shared preview setup runs before any theme or font scale is read.
    TPComposeUtil.prepareCommonPreviewConfig()
    Clip().apply {
        id = "1"
        createdAt = "2023-07-08T10:22:34.836Z"
        name = ("クリップ名")
        description = "説明文"
    }.let {
        // This renders the row in its unpinned state with no pin callback, so tapping the icon in
        // the preview does nothing.
        ComposeListItemView(it, false)
    }
}

@Preview
@Composable
fun MkyClipsFragmentScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The first clip has a null description and the second has a long, multi-line one. Together
    // they show the description Text at its empty and wrapped extremes.
    val viewModel = MkyClipsFragmentViewModel().apply {
        setPreviewItems(
            listOf(
                Clip().apply {
                    id = "1"
                    createdAt = "2023-07-08T10:22:34.836Z"
                    name = ("クリップ名A")
                    description = null
                },
                Clip().apply {
                    id = "1"
                    createdAt = "2023-07-08T10:22:34.836Z"
                    name = ("クリップ名B")
                    description =
                        "すごく長い説明文が書いてあることも想定したいなと思っています。" +
                                "そうはいってもなかなか長い説明文というのはダミーで書くのも難しいんですよね。\n" +
                                "なかなかいい文章が思いつかないものです。"
                    isPublic = true
                },
            )
        )
    }
    MkyClipsFragmentScreen(viewModel = viewModel)
}

@Preview
@Composable
fun MkyClipsFragmentScreenPreview_noItems() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val viewModel = MkyClipsFragmentViewModel().apply {
        // An empty, non-null list takes the branch that shows the no_clips message instead of
        // rows.
        setPreviewItems(listOf())
    }
    MkyClipsFragmentScreen(viewModel = viewModel)
}
