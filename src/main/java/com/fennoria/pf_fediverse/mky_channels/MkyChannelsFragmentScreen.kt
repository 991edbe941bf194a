/*
 * Shows a pull-to-refresh list of channels driven by MkyChannelsFragmentViewModel, and hands taps,
 * long presses, pin toggles and refreshes back to it. The screen collects the view model's channel
 * list, pinned ids, refreshing flag and re-auth error, and keeps the scroll position in sync both
 * ways. ComposeListItemView draws one row: a color bar, the name with status icons, a member count
 * and a pin button. ReauthConfirmDialog is shown while the re-auth flow is non-null, and each of
 * its buttons clears that flow. The previews write to the global Theme and TPConfig before they
 * render.
 */
package com.fennoria.pf_fediverse.mky_channels

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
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
import com.fennoria.core_compose.TPComposeUtil.appendIconInlineContent
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.mst_core.colorAsARGB
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.TPConfig

import misskey4j.entity.Channel

/**
 * The outer modifier goes to the LazyColumn, not to the Box, so the pull-refresh gesture area is
 * always the full Box.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
fun MkyChannelsFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MkyChannelsFragmentViewModel,
) {
    // The counter is only logged, but reading the state subscribes this composable, so each change
    // from the view model forces a recomposition.
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("MkyChannelsFragmentScreen: $redrawCount")

    val listState = rememberLazyListState()
    val items by viewModel.items.collectAsState()

    // Null means no dialog. A non-null exception keeps the dialog on screen until one of its
    // handlers sets the flow back to null.
    val needReauth by viewModel.needReauthStateFlow.collectAsState(initial = null)
    // 再認証のダイアログ表示
    needReauth?.let { e ->
        ReauthConfirmDialog(viewModel = viewModel, e = e)
    }

    val currentTheme = Theme.currentTheme

    // region ■スワイプ更新用のstate
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The threshold is read from config in dip and used as dp. Pulling past it calls
    // viewModel.refresh(), and isRefreshing then drives the indicator.
    val pullToRefreshTriggerDistance = TPConfig.swipeRefreshTriggerDistanceDip.value.dp
    val pullToRefreshState =
        rememberPullRefreshState(
            refreshing = isRefreshing,
            onRefresh = {
                viewModel.refresh()
            },
            refreshThreshold = pullToRefreshTriggerDistance,
        )
    val hapticFeedback = LocalHapticFeedback.current
    // endregion

    val pinnedChannelIds by viewModel.pinnedChannelIds.collectAsState()

    Box(
        modifier = Modifier
            .pullRefresh(state = pullToRefreshState)
    ) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState,
        ) {
            // Each channel emits its own lazy item, followed by either a divider item or, for the
            // last channel, a spacer item. Lazy indices therefore differ from channel indices:
            // three channels give ch0, div, ch1, div, ch2, spacer, six entries, with ch2 at lazy
            // index 4. An empty list emits nothing, not even the spacer.
            items.forEachIndexed { index, channel ->
                item {
                    // A long press gives haptic feedback and then asks for the context menu, and a
                    // plain tap opens the detail view. The logged index is the channel index, not
                    // the lazy index.
                    ComposeListItemView(
                        channel = channel,
                        pinned = pinnedChannelIds.contains(channel.id),
                        modifier = Modifier
                            .combinedClickable(
                                onLongClick = {
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                    println("MkyChannelsFragmentScreen: onLongClick($index)")
                                    viewModel.showChannelContextMenu(channel)
                                },
                            ) {
                                println("MkyChannelsFragmentScreen: onClick($index)")
                                viewModel.showChannelDetail(channel)
                            },
                        onClickPinned = { channel ->
                            viewModel.toggleChannelPinned(channel)
                        }
                    )
                }
                // For each channel exactly one of this branch and the next one runs.
                if (index != items.lastIndex) { // 最後以外 divider 設定
                    item {
                        Divider(color = Color(currentTheme.listDividerColor.value))
                    }
                }
                if (index == items.lastIndex) { // 最後ならダミーの下スペース追加
                    item {
                        // The spacer's size comes from the view model's ratio, which lets the last
                        // row scroll further up.
                        TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForCompose)
                    }
                }
            }
        }

        // region ■スワイプ更新インジケータ表示
        // 下にぶら下がっているインジケータ
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullToRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
        )
        // endregion
    }

    // 表示位置がかわったら通知
    val firstVisibleItemIndex: State<Int> =
        remember { derivedStateOf { listState.firstVisibleItemIndex } }
    // Keying on the derived value restarts the effect only when the first visible lazy index
    // changes, not on every scrolled pixel. The reported index counts dividers too.
    LaunchedEffect(firstVisibleItemIndex.value) {
        val index = firstVisibleItemIndex.value
        viewModel.updateScrollPositionFromScreen(index)
    }

    // スクロール指定を受け付ける
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so the collection starts once per view model and is cancelled
        // when the screen leaves composition. Negative positions are ignored. scrollToItem jumps
        // without animation and takes a lazy index.
        viewModel.scrollPositionToScreen.collect { scrollPosition ->
            println("LaunchedEffect, scrollPosition: $scrollPosition")
            if (scrollPosition >= 0) {
                listState.scrollToItem(scrollPosition)
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun MkyChannelsFragmentScreenPreview() {
    // This must run first because the screen reads theme colors and the font size during
    // composition.
    preparePreviewConfig()
    MkyChannelsFragmentScreen(
        viewModel = MkyChannelsFragmentViewModel().apply {
            // These counts give the captions "1member", "15members" and "262members".
            setItems(listOf(
                Channel().apply {
                    id = "aaaa"
                    name = "ZonePane開発室"
                    usersCount = 1
                    color = "#7AAAD6"
                },
                Channel().apply {
                    id = "aaab"
                    name = "vim-jp"
                    usersCount = 15
                    color = "#86B300"
                },
                Channel().apply {
                    id = "aaac"
                    name = "Misskey○○部"
                    usersCount = 262
                    color = "#00FFFF"
                },
            ))
        }
    )
}

@Preview(showBackground = true)
@Composable
fun ComposeListItemViewPreview() {
    preparePreviewConfig()
    ComposeListItemView(
        channel = Channel().apply {
            id = "1"
            name = "チャンネル名"
            description = "チャンネルの説明"
            color = "#7AAAD6"
        },
        pinned = false,
    )
}

@Composable
fun ComposeListItemView(
    channel: Channel,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onClickPinned: ((channel: Channel) -> Unit)? = null,
) {
    // The value is a percentage. At 100 the name is 14sp, and at 150 it is 21sp.
    val fontSize = TPConfig.fontSizeList.value
    val currentTheme = Theme.currentTheme

    // When colorAsARGB is null the color bar falls back to the int 0, which is fully transparent.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // チャンネルカラーバー
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(48.dp)
                .background(color = Color(channel.colorAsARGB ?: 0))
        )
        // 以下、テキスト情報欄
        Column(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f),
        ) {
            // region ■チャンネル名
            val iconInlineContents = mutableMapOf<String, InlineTextContent>()
            // Icons come before the name, favorite first and then following. Each append registers
            // its InlineTextContent in the map that is passed to Text below, so the map must be
            // filled before Text runs.
            val tagNameText = buildAnnotatedString {
                if (channel.isFavorited) {
                    appendIconInlineContent(iconInlineContents, TPIcons.addFavorite, "Favorite")
                }
                if (channel.isFollowing) {
                    appendIconInlineContent(iconInlineContents, TPIcons.followingChannel, "Following")
                }
                append(channel.name)
            }
            Text(
                text = tagNameText,
                modifier = Modifier
                    .fillMaxWidth(),
                style = TextStyle(
                    color = Color(currentTheme.bodyTextColor.value),
                    fontSize = 14.sp * fontSize / 100f,
                ),
                textAlign = TextAlign.Start,
                inlineContent = iconInlineContents,
            )
            // endregion

            // region ■メンバー数
            val usersCount = channel.usersCount
            // A count of 0 or 1 gives "member" and 2 or more gives "members". No space is placed
            // between the number and the word.
            val usersCountCaption = "member${if (usersCount >= 2) "s" else ""}"
            Text(
                text = "$usersCount$usersCountCaption",
                modifier = Modifier,
                style = TextStyle(
                    color = Color(currentTheme.dateTextColor.value),
                    fontSize = 10.sp * fontSize / 100f,
                ),
                textAlign = TextAlign.Start,
            )
            // endregion
        }

        // Four pin icons, chosen by whether the theme is light and whether the channel is pinned.
        val drawable = if (currentTheme.isLightTheme) {
            if (pinned) {
                R.drawable.ic_push_pin_black
            } else {
                R.drawable.ic_push_pin_blank_black
            }
        } else {
            if (pinned) {
                R.drawable.ic_push_pin_blue2
            } else {
                R.drawable.ic_push_pin_blank_white
            }
        }
        // ピン
        val painter = painterResource(id = drawable)
        val contentDescription = if (pinned) "pinned" else "not pinned"
        // The padding comes after clickable, so the touch area stays 48dp while the icon is drawn
        // at 24dp.
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(48.dp)
                .clickable {
                    // This logs the state before the toggle. The row only changes once
                    // pinnedChannelIds emits again.
                    println("pinned: $pinned")
                    // When no callback is given, as in the row preview, a tap only logs.
                    onClickPinned?.invoke(channel)
                }
                .padding(12.dp),
            // タッチしやすいようにパディング適用でタッチ領域広げ
        )

        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * This writes the global theme and list font size that real screens also read.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = Theme()
    Theme.currentTheme.bodyTextColor.value = 0xffcccccc.toInt()
    Theme.currentTheme.dateTextColor.value = 0xffaaaaaa.toInt()
    TPConfig.fontSizeList.value = 100
}

// 再認証ダイアログ表示
@Composable
fun ReauthConfirmDialog(
    viewModel: MkyChannelsFragmentViewModel,
    e: NeedReauthException?
) {
    // Every way out of the dialog sets the flow to null, which removes the dialog on the next
    // recomposition. When e or its cause is null the bracket shows "null".
    AlertDialog(
        onDismissRequest = {
            viewModel.needReauthStateFlow.value = null
        },
        title = null,
        text = {
            Text(stringResource(R.string.no_channel_privileges_and_reauth_confirm) + "\n\n[${e?.cause?.message}]")
        },
        confirmButton = {
            Button(
                onClick = {
                    viewModel.startRefreshToken()
                    viewModel.needReauthStateFlow.value = null
                }
            ) {
                // Yes starts the token refresh before it clears the dialog state.
                Text(stringResource(R.string.common_yes))
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    viewModel.needReauthStateFlow.value = null
                }
            ) {
                // Cancel only clears the state, so the error is dropped with no retry.
                Text(stringResource(R.string.common_cancel))
            }
        }
    )
}
