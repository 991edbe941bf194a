/*
 * Renders Twitter user lists in Compose: one composable draws a single list row and another lays
 * the rows out in a pull-to-refresh LazyColumn driven by TwListsFragmentViewModel. The screen
 * reads items, pinned ids, loading and refreshing state from the view model's flows and builds
 * each row from a twitter4j UserList. Row taps, long taps, icon taps and pin toggles go back to
 * the view model as callbacks, and the row itself holds no state. One remembered LazyListState is
 * shared by the scroll collectors at the end of the screen, which keep the view model and the
 * visible scroll position in step. The previews inject fixed UI states through setPreviewData.
 */
package com.fennoria.pf_tw.lists

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewFontScale
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.SharedResourceUtil

import jp.quasatro.util.toCommaSeparatedString

import twitter4j.UserList

@Composable
fun ComposeListItemView(
    list: UserList,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onClickPinned: ((UserList) -> Unit)? = null,
    onClickThumbnail: (() -> Unit)? = null,
    onLongClickThumbnail: (() -> Unit)? = null,
    isLastIndex: Boolean,
) {
    // The font scale multiplies the icon and text sizes below, so rows grow with the user's font
    // setting; the pin button's fixed 48dp size is not scaled.
    val fontScale = FontSize.composeFontScale
    val currentTheme = Theme.currentTheme
    val user = list.user
    // The label color is looked up by the list owner's numeric id as a string under the twitter
    // instance name, so every list by the same owner gets the same label.
    val userColor = ColorLabel.getUserColor(InstanceName.twitter, user.id.toString())
    TPComposeUtil.ColorLabelColumn(
        userColor,
        currentTheme,
        currentTheme.bgColor,
        0,
        modifier,
        Modifier,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val image = TPComposeUtil.resolveUserIconPainter(
                user.profileImageURLHttps,
                TPIcons.blueskyUserList,
            )
            // The icon has its own click and long-click handlers, and in Compose the innermost
            // clickable gets the gesture, so taps on the icon run the thumbnail callbacks instead
            // of the row's.
            Image(
                painter = image,
                contentDescription = "icon",
                modifier = Modifier
                    .size(36.dp * fontScale)
                    .clip(RoundedCornerShape(50))
                    .combinedClickable(
                        onClick = {
                            onClickThumbnail?.invoke()
                        },
                        onLongClick = {
                            onLongClickThumbnail?.invoke()
                        },
                    )
            )

            // weight(1f) lets the text column take all remaining width, which keeps the pin button
            // pinned to the row's end however long the name or description is.
            Column(
                modifier = Modifier
                    .padding(8.dp)
                    .weight(1f)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The protected-style icon appears only for lists that are not public.
                    if (!list.isPublic) {
                        TPComposeUtil.ImageByIconWithColor(
                            TPIcons.protected,
                            "protected",
                            Modifier.size(14.dp * fontScale)
                        )
                    }
                    Text(
                        text = list.name,
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = currentTheme.bodyTextColor.toColor,
                            fontSize = 14.sp * fontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        )
                    )
                    Text(
                        text = "@" + user.screenName,
                        modifier = Modifier.padding(start = 4.dp),
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = currentTheme.dateTextColor.toColor,
                            fontSize = 12.sp * fontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        )
                    )
                }

                // A null description is treated as empty, so no description line is drawn for it.
                val description = list.description ?: ""
                if (description.isNotEmpty()) {
                    Text(
                        text = description,
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = Color(currentTheme.dateTextColor.value),
                            fontSize = 12.sp * fontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        )
                    )
                }
                // Counts below 2, including 0, take the singular word: memberCount 1 gives "1
                // member" and memberCount 5 gives "5 members", each number formatted by
                // toCommaSeparatedString.
                val memberCountInfo =
                    "${list.memberCount.toCommaSeparatedString} member" + (if (list.memberCount < 2) "" else "s")
                val subscriberCount = list.subscriberCount
                // The subscriber part is added only when there is at least one subscriber; for
                // example 5 members and 1 subscriber gives "5 members / 1 subscriber", while 0
                // subscribers leaves just the member text.
                val memberAndSubscriberCountInfo =
                    if (subscriberCount >= 1) {
                        "$memberCountInfo / ${subscriberCount.toCommaSeparatedString} subscriber" + (if (subscriberCount < 2) "" else "s")
                    } else {
                        memberCountInfo
                    }
                Text(
                    text = memberAndSubscriberCountInfo,
                    textAlign = TextAlign.Start,
                    style = TextStyle(
                        color = Color(currentTheme.dateTextColor.value),
                        fontSize = 10.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    )
                )
            }

            // The drawable depends on both the pinned flag and whether the theme is light, so the
            // pin icon contrasts with either background.
            val pinnedImage = painterResource(
                SharedResourceUtil.getPinnedDrawableResource(
                    pinned,
                    currentTheme.isLightTheme
                )
            )
            // Because padding comes after clickable, the whole 48dp box takes taps while the image
            // is drawn in the inner 24dp.
            Image(
                painter = pinnedImage,
                contentDescription = if (pinned) "pinned" else "not pinned",
                modifier = Modifier
                    .size(48.dp)
                    .clickable {
                        println("pinned: $pinned")
                        // The list is handed back to the caller rather than toggled here, so the
                        // pinned look only changes once the caller's state updates.
                        onClickPinned?.invoke(list)
                    }
                    .padding(12.dp)
            )
            Spacer(modifier = Modifier.width(16.dp))
        }
        // The divider is left off after the last row.
        if (!isLastIndex) {
            Divider(color = Color(currentTheme.listDividerColor.value))
        }
    }
}

@Composable
fun TwListsFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: TwListsFragmentViewModel,
) {
    // Reading the collected value makes this screen recompose each time redrawCount emits a new
    // number.
    val redrawCount = viewModel.redrawCount.collectAsState(0).value
    println("TwListsFragmentScreen: $redrawCount")
    LaunchedEffect(redrawCount) {
    }

    // This state is shared by the LazyColumn and the scroll collectors at the end, so they read
    // and move the same scroll position.
    val listState = rememberLazyListState()
    val uiState = viewModel.uiState.collectAsState()
    val items = uiState.value.items

    val fontScale = FontSize.composeFontScale
    val currentTheme = Theme.currentTheme

    val isRefreshing = viewModel.isRefreshing.collectAsState()
    val haptic = LocalHapticFeedback.current
    val pinnedListIds = uiState.value.pinnedListIds

    // The spinner follows isRefreshing from the view model; a pull only calls refresh and relies
    // on the view model to clear the flag.
    PullRefreshLayout(
        isRefreshing.value,
        { viewModel.refresh() },
    ) {
        LazyColumn(
            modifier = modifier.fillMaxHeight(),
            state = listState
        ) {
            // While loading, the column has no items at all, so neither rows nor the empty message
            // are shown.
            if (uiState.value.loading.not()) {
                if (items.isNotEmpty()) {
                    // Each list becomes its own lazy item, and index is captured per item for the
                    // last-row checks and log output.
                    items.forEachIndexed { index, list ->
                        item {
                            // A row is shown as pinned when its list id is in the view model's
                            // pinned id set.
                            val pinned = pinnedListIds.contains(list.id)
                            ComposeListItemView(
                                list = list,
                                pinned = pinned,
                                modifier = Modifier.combinedClickable(
                                    onClick = {
                                        println("TwListsFragmentScreen: onClick($index)")
                                        viewModel.onClick(list)
                                    },
                                    onLongClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("TwListsFragmentScreen: onLongClick($index)")
                                        viewModel.onLongClick(list)
                                    }
                                ),
                                onClickPinned = { viewModel.toggleListPinned(it) },
                                onClickThumbnail = { viewModel.onClickThumbnail(list) },
                                onLongClickThumbnail = { viewModel.onLongClickThumbnail(list) },
                                isLastIndex = index == items.lastIndex,
                            )
                            // The spacer is placed inside the last row's item, after that row,
                            // sized from the view model's ratio.
                            if (index == items.lastIndex) {
                                TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForCompose)
                            }
                        }
                    }
                } else {
                    // With loading finished and no items, a single item holds the no-lists message
                    // instead.
                    item {
                        val text = stringResource(R.string.no_lists_yet)
                        Text(
                            text = text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            textAlign = TextAlign.Start,
                            style = TextStyle(
                                color = currentTheme.bodyTextColor.toColor,
                                fontSize = 14.sp * fontScale,
                                fontFamily = TPComposeFontProvider.myFontFamily,
                            )
                        )
                    }
                }
            }
        }
    }

    // Scroll index changes in listState are forwarded to the view model, and the second argument
    // the callback receives is ignored.
    TPComposeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        { index, _ -> viewModel.updateScrollPositionFromScreen(index) },
        listState
    )
    // Positions the view model emits are applied to listState, which is the other direction of the
    // round trip set up just above.
    TPComposeCollectListEvent.CollectScrollPositionToScreen(
        viewModel.scrollPositionToScreen,
        listState
    )
    // The view model's shift events are collected into the same listState so the view model can
    // move the list from outside the screen.
    TPComposeCollectListEvent.CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
    TPComposeCollectListEvent.CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, listState)
}

@Preview(device = "id:Nexus S", heightDp = 600)
@PreviewFontScale
@PreviewLightDark
@Composable
fun TwListsFragmentScreenPreview_noItems() {
    // The shared preview configuration is prepared before the view model is created and the screen
    // is drawn.
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = TwListsFragmentViewModel()
    val uiState = TwListsFragmentViewModel.TwListsFragmentUiState(
        loading = false,
    )
    // setPreviewData puts the fixed state in place, so the screen reads it as its uiState; with no
    // items and loading false this preview shows the no-lists message.
    model.setPreviewData(uiState)
    TwListsFragmentScreen(viewModel = model)
}

@Preview(device = "id:Nexus S", heightDp = 600)
@PreviewFontScale
@PreviewLightDark
@Composable
fun TwListsFragmentScreenPreview_loading() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = TwListsFragmentViewModel()
    // With loading true, the LazyColumn gets no items, so this preview shows an empty screen.
    val uiState = TwListsFragmentViewModel.TwListsFragmentUiState(
        loading = true,
    )
    model.setPreviewData(uiState)
    TwListsFragmentScreen(viewModel = model)
}

@Preview(device = "id:Nexus S", heightDp = 600)
@PreviewFontScale
@PreviewLightDark
@Composable
fun TwListsFragmentScreenPreview_Items() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = TwListsFragmentViewModel()
    // The second entry has a long, multi-line description and a large count, which shows how row
    // height and number formatting cope.
    val items = listOf(
        FakeUserList(1L, "リスト名A", "", 1, false),
        FakeUserList(2L, "リスト名B", "すごく長い説明文が書いてあることも想定したいなと思っています。そうはいってもなかなか長い説明文というのはダミーで書くのも難しいんですよね。\nなかなかいい文章が思いつかないものです。", 12345, true),
    )
    // pinnedListIds holds 1L, the first argument of the first fake list, so one row is drawn
    // pinned and the other unpinned.
    val uiState = TwListsFragmentViewModel.TwListsFragmentUiState(
        loading = false,
        items = items,
        pinnedListIds = setOf(1L),
    )
    model.setPreviewData(uiState)
    TwListsFragmentScreen(viewModel = model)
}
