/*
 * The screen collects the view model's redrawCount, items and isRefreshing flows as Compose state
 * and draws them in a pull-to-refresh LazyColumn. Taps, long taps, icon taps, the pull and the
 * reauth button go straight back to the view model. One LazyListState is shared with the
 * TPComposeCollectListEvent helpers, which report the scroll position to the view model and apply
 * the position and shift events it sends. ChatListItemView draws one conversation row, and
 * ReauthItem draws the sign-in prompt.
 */
package com.fennoria.pf_bsky.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.bsChatDeletedUser
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.otherMember
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.NameRowArea
import com.fennoria.pf_bsky.timeline.UserIconArea
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView

/**
 * The Bluesky chat list tab: one row per conversation (the other member, the time and text of the
 * last message, the unread count), in the order the server lists them.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BsChatListFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: BsChatListFragmentViewModel,
) {
    // Reading redrawCount makes this screen recompose each time the view model bumps the count
    // (needReauth is a plain property, shown after such a redraw).
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("BsChatListFragmentScreen: $redrawCount")
    // only for redraw
    LaunchedEffect(redrawCount) {
    }

    // Remembered across recompositions. The list and the four collectors at the end all act on
    // this same state.
    val lazyListState = rememberLazyListState()

    // A null value means nothing has been loaded yet; the list below draws nothing for it.
    val items by viewModel.items.collectAsState()
    val composeFontScale = FontSize.composeFontScale
    val currentTheme = Theme.currentTheme

    // This is the same flag that the fragment's doReload checks before it refreshes.
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // Used to give a long-press vibration before the context menu opens.
    val hapticFeedback: HapticFeedback = LocalHapticFeedback.current
    // Pulling calls viewModel.refresh directly; the isRefreshing check in the fragment's doReload
    // is not on this path.
    PullRefreshLayout(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
    ) {
        // The caller's modifier is applied here, filling the whole pane.
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = lazyListState
        ) {
            // The token lacks the chat scope or has expired: the prompt takes the place of the list.
            if (viewModel.needReauth) {
                // The prompt has no key and sits above the chat rows when there are any.
                item {
                    ReauthItem(onClick = { viewModel.reauth() })
                }
            }
            // A null list (nothing loaded yet) draws nothing; a loaded, empty one shows one row.
            val itemsValue = items
            if (itemsValue != null) {
                if (itemsValue.isNotEmpty()) {
                    // The index is used only to mark the last row. Rows are keyed by chat id, so
                    // they keep their identity when the order changes, and a repeated id would
                    // make LazyColumn throw.
                    itemsValue.forEachIndexed { index, chat ->
                        item(key = chat.id) {
                            // A tap opens the chat, a long tap gives a vibration and then the mute
                            // menu, and a tap on the icon opens that user.
                            ChatListItemView(
                                chat = chat,
                                ownerDid = viewModel.ownerDid,
                                modifier = Modifier.combinedClickable(
                                    onLongClick = {
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        viewModel.showContextMenu(chat)
                                    },
                                    onClick = {
                                        viewModel.showDetail(chat)
                                    }
                                ),
                                onClickUserIcon = { user -> viewModel.showUser(user) },
                            )
                            // isLast marks the final row; the spacer height rate comes from the
                            // view model.
                            TPComposeUtil.DividerAndSpacer(
                                isLast = index == itemsValue.lastIndex,
                                theme = currentTheme,
                                spacerHeightRate = viewModel.dummySpacerRatioForCompose
                            )
                        }
                    }
                } else {
                    // A loaded but empty list gives this single row, which has no key.
                    item {
                        Text(
                            text = stringResource(id = R.string.no_messages_yet),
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

    // These collectors are composed outside PullRefreshLayout, but they are bound to the same list
    // state.
    val composeCollectListEvent = TPComposeCollectListEvent
    // Sends the visible position to the view model; the helper's second value is ignored.
    composeCollectListEvent.ObserveLazyColumnPositionToViewModel(
        listState = lazyListState,
        updateScrollPositionFromScreen = { position, _ -> viewModel.updateScrollPositionFromScreen(position) }
    )
    // Lets the view model scroll the list by emitting a position.
    composeCollectListEvent.CollectScrollPositionToScreen(
        listState = lazyListState,
        scrollPositionToScreen = viewModel.scrollPositionToScreen
    )
    // Applies the view model's small upward shift events to the list.
    composeCollectListEvent.CollectShiftUpLittleEvent(
        listState = lazyListState,
        shiftUpLittleEvent = viewModel.shiftUpLittleEvent
    )
    // Applies the view model's small downward shift events to the list.
    composeCollectListEvent.CollectShiftDownLittleEvent(
        listState = lazyListState,
        shiftDownLittleEvent = viewModel.shiftDownLittleEvent
    )
}

/**
 * Draws the explanation text and a button; onClick is viewModel.reauth, passed in from the screen.
 */
@Composable
private fun ReauthItem(onClick: () -> Unit) {
    val currentTheme = Theme.currentTheme
    // Padded like the empty-list row, so both prompts line up.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            text = stringResource(id = R.string.dm_not_allowed_and_re_authorize_confirm_message),
            style = TextStyle(
                color = currentTheme.bodyTextColor.toColor,
                fontSize = 14.sp * FontSize.composeFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
        // The button sits 8dp below the message.
        Button(onClick = onClick, modifier = Modifier.padding(top = 8.dp)) {
            Text(stringResource(id = R.string.account_reauth))
        }
    }
}

/**
 * One conversation: the other member as the chat screen's header draws him (a member who left
 * shows as a deleted user), the last message's time and text, and the unread count.
 */
@Composable
fun ChatListItemView(
    chat: ConvoDefsConvoView,
    ownerDid: String,
    modifier: Modifier = Modifier,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
) {
    // The scale is read once per composition of the row and applied to every text in it.
    val textFontScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme
    // Recomputed only when chat or ownerDid change. When otherMember finds no one,
    // bsChatDeletedUser is drawn instead.
    val bsUser = remember(chat, ownerDid) { (chat.otherMember(ownerDid) ?: bsChatDeletedUser).toUserBasic }
    // IntrinsicSize.Min lets children that fill the height, such as the color label, match the
    // row's content height.
    Row(
        modifier = with(TPComposeUtil) {
            modifier.fillMaxWidth().backgroundByColorAndGradient(
                backgroundColor = theme.bgColor,
                bgGradDiffLevel = theme.bgGradDiffLevel,
                customBg = theme.customBg,
            )
        }.height(IntrinsicSize.Min),
    ) {
        // The label color is looked up by the user's did. It also colors the name, falling back to
        // readTextColor through or.
        val labelColor = ColorLabel.getUserColor(InstanceName.bsky_social, bsUser.did)
        TPComposeUtil.LegacyColorLabelArea(labelColor, theme, 0)
        // Recomputed only when the thumbnail size setting changes.
        val thumbnailSizeDip = remember(TPConfig.thumbnailSizeDip.value) {
            (TPConfig.thumbnailSizeDip.value % 1000).dp
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        ) {
            UserIconArea(bsUser, onClickUserIcon, thumbnailSizeDip)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(4.dp)
            ) {
                // The time comes from chat.getCreatedAtAsDate; the mutual-icon setting and
                // chat.muted are passed through.
                NameRowArea(
                    bsUser,
                    chat.getCreatedAtAsDate(),
                    null,
                    null,
                    textFontScale,
                    theme,
                    labelColor.or(theme.readTextColor),
                    false,
                    TPConfig.showMutualIcon.value,
                    chat.muted,
                )
                val lastMessage = chat.lastMessage
                // A live message shows its text and a deleted one shows a placeholder. Anything
                // else, including no last message, leaves the line empty.
                val text = when {
                    lastMessage?.asMessageView != null -> lastMessage.asMessageView!!.text
                    lastMessage?.asDeletedMessageView != null -> stringResource(id = R.string.deleted_message)
                    else -> ""
                }
                // Long messages are cut to two lines with an ellipsis.
                Text(
                    text = text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = Color(theme.bodyTextColor.value),
                        fontSize = 14.sp * textFontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
            // The badge appears only when the unread count is above zero: white text on the
            // mention color, in a pill from RoundedCornerShape(50).
            if (chat.unreadCount > 0) {
                Text(
                    text = chat.unreadCount.toString(),
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .background(Color(theme.mentionTextColor.value), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 12.sp * textFontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
        }
    }
}
