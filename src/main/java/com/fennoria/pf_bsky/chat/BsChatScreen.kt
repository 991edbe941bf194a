/*
 * Draws a one-to-one chat conversation in Compose: a header for the other member, a
 * pull-to-refresh message list and an input row with a send button. All data comes from
 * BsChatViewModel flows (items, convo, isRefreshing, sending, inputText, redrawCount), collected
 * as Compose state. User actions go back through view-model calls such as refresh, showUser and
 * onClickSendButton. Each message becomes a bubble aligned by comparing its sender DID with
 * ownerDid, and ChatBodyText sends taps to link, hashtag, mention or body handlers based on the
 * annotation under the touch. The list's scroll state is shared with the view model through the
 * TPComposeCollectListEvent helpers at the end of BsChatScreen.
 */
package com.fennoria.pf_bsky.chat

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.otherMember
import com.fennoria.core_bsky.getSentAtAsDate
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.pullrefresh.PullRefreshBox
import com.fennoria.core_compose.toColor
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.compose.NameRowArea
import com.fennoria.pf_bsky.timeline.compose.UserIconArea
import com.fennoria.pf_bsky.timeline.createAnnotatedStringOfFacets
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import work.socialhub.kbsky.model.chat.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageUnion

/**
 * Builds the whole chat screen as a Column of header, divider, weighted message list, edit row and
 * spacer. Only the message list takes the caller's modifier; the outer Column does not.
 */
@Composable
fun BsChatScreen(
    modifier: Modifier = Modifier,
    viewModel: BsChatViewModel
) {
    // Reading redrawCount here subscribes the screen to it, so every new value recomposes the
    // screen even when items and convo have not changed. The initial value of 0 covers the time
    // before the flow first emits.
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("BsChatScreen: $redrawCount")
    LaunchedEffect(key1 = redrawCount, block = {})

    // One LazyListState is remembered here and handed to both the LazyColumn and the scroll
    // helpers below. View-model scroll requests therefore move the same list the user sees.
    val listState = rememberLazyListState()
    // items is nullable: null draws nothing in the list, an empty list draws the "No messages"
    // row, and anything else draws one row per message.
    val items by viewModel.items.collectAsState()
    val convo by viewModel.convo.collectAsState()

    // prepare
    val fontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme

    val refreshing by viewModel.isRefreshing.collectAsState()
    val haptics = LocalHapticFeedback.current

    Column {
        // TopNameArea
        val other = remember(convo, viewModel.ownerDid) {
            convo?.otherMember(viewModel.ownerDid)
        }
        if (other != null) {
            // Falls back to false when muted is absent, so the name row shows the member as not
            // muted.
            val isMuted = convo?.muted ?: false
            TopNameArea(other, fontScale, theme, isMuted) {
                println("onClickUserIcon: $it")
                viewModel.showUser(it)
            }
        }
        Divider(color = theme.listDividerColor.toColor)

        // BodyArea
        PullRefreshBox(
            refreshing = refreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.weight(1f)
        ) {
            // reverseLayout puts the first element of items at the bottom, next to the input row,
            // so the list is expected newest-first. imePadding keeps the bottom of the list above
            // the soft keyboard.
            LazyColumn(
                modifier = modifier.padding(8.dp).imePadding(),
                state = listState,
                reverseLayout = true,
            ) {
                items?.let { items ->
                    if (items.isEmpty()) {
                        item {
                            Text(
                                text = "No messages",
                                style = TextStyle(
                                    color = theme.readTextColor.toColor,
                                    fontSize = 14.sp * fontScale,
                                ),
                            )
                        }
                    } else {
                        // Each message gets its own item so it can carry a stable key. The key is
                        // the id of the live or the deleted view, letting LazyColumn keep per-row
                        // state when new messages arrive. Ids must be unique, because LazyColumn
                        // rejects duplicate keys; a message with neither view gets a null key and
                        // is keyed by position.
                        items.forEachIndexed { index, message ->
                            val id = message.asMessageView?.id ?: message.asDeletedMessageView?.id
                            item(key = id) {
                                // Only the long click does anything beyond logging: it plays a
                                // long-press haptic. Taps on links, hashtags and mentions are just
                                // printed here.
                                MessageItemView(
                                    ownerDid = viewModel.ownerDid,
                                    message = message,
                                    onClick = { println("onClick: $index") },
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        println("onLongClick: $index")
                                    },
                                    onClickTextLink = { println("onClickTextLink: $it") },
                                    onClickHashtag = { println("onClickHashtag: $it") },
                                    onClickScreenName = { println("onClickScreenName: $it") },
                                )
                            }
                        }
                    }
                }
            }
        }

        // MessageEditArea
        val inputText = viewModel.inputText
        // Passed on as a State rather than its value, so ChatEditArea reads sending itself when
        // drawing the button.
        val sending = viewModel.sending.collectAsState()
        ChatEditArea(
            inputText = inputText,
            requestFocusToInputAreaEvent = viewModel.requestFocusToInputAreaEvent,
            onClickSendButton = {
                println("onClickSendButton: $it")
                viewModel.onClickSendButton(it)
            },
            sending = sending
        )

        TPComposeUtil.MyDummySpacer(ratio = viewModel.dummySpacerRatioForChatFragment)
    }

    // The first helper reports the list position to the view model through
    // updateScrollPositionFromScreen. The other three apply the view model's scroll-position,
    // shift-up and shift-down events to the same listState, so scrolling can be driven from either
    // side.
    with(TPComposeCollectListEvent) {
        ObserveLazyColumnPositionToViewModel(viewModel::updateScrollPositionFromScreen, listState)
        CollectScrollPositionToScreen(viewModel.scrollPositionToScreen, listState)
        CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
        CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, listState)
    }
}

/**
 * Applies the shared preview configuration and draws nothing else.
 */
@Preview(showBackground = true)
@Composable
fun BsChatScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
}

/**
 * Exercises the empty-list path: setPreviewItems(emptyList()) makes the list show the single "No
 * messages" row.
 */
@Preview(showBackground = true)
@Composable
fun BsChatScreenPreview_noItems() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = BsChatViewModel()
    model.setPreviewItems(emptyList())
    BsChatScreen(
        viewModel = model
    )
}

/**
 * Draws message text and resolves each tap by the character offset under the finger. The tags are
 * checked in a fixed order: "linkTag", then "hashtagTag", then "mentionTag", and finally the body.
 * getStringAnnotations(tag, offset, offset) returns the annotations of that tag whose range covers
 * the offset, and firstOrNull picks one when several overlap. For example, with a hashtag
 * annotation over characters 4 to 7, a tap at offset 5 calls onClickHashtag with that annotation's
 * item string, while a tap at offset 1 falls through to onClickBody.
 */
@Composable
fun ChatBodyText(
    annotatedString: AnnotatedString,
    fontScale: Float,
    theme: Theme,
    onClickTextLink: (url: String) -> Unit,
    onLongClickTextLink: (url: String) -> Unit,
    onClickHashtag: (hashtag: String) -> Unit,
    onLongClickHashtag: (hashtag: String) -> Unit,
    onClickScreenName: (screenName: String) -> Unit,
    onClickBody: (Offset, IntSize) -> Unit,
    onLongClick: (Offset, IntSize) -> Unit,

    interactionSource: MutableInteractionSource
) {
    // The body and long-click callbacks get the touch position and the text size, not the
    // character offset. Callers can place UI from them but cannot tell which character was hit.
    MyClickableText(
        text = annotatedString,
        modifier = Modifier.padding(vertical = 8.dp, horizontal = 12.dp),
        style = TextStyle(
            color = theme.bodyTextColor.toColor,
            fontSize = 13.sp * fontScale,
            fontFamily = TPComposeFontProvider.myFontFamily,
            lineHeight = TPComposeUtil.calcLineHeight(13.sp * fontScale),
        ),
        mutableInteractionSource = interactionSource,
        onClick = { offset, position, size ->
            val linkAnnotation = annotatedString
                .getStringAnnotations("linkTag", offset, offset)
                .firstOrNull()
            if (linkAnnotation != null) {
                println("linkAnnotation: ${linkAnnotation.item}")
                onClickTextLink(linkAnnotation.item)
                // Returning here stops a link tap from also firing the hashtag, mention and body
                // handlers.
                return@MyClickableText
            }

            val hashtagAnnotation = annotatedString
                .getStringAnnotations("hashtagTag", offset, offset)
                .firstOrNull()
            if (hashtagAnnotation != null) {
                println("hashtagAnnotation: ${hashtagAnnotation.item}")
                onClickHashtag(hashtagAnnotation.item)
                return@MyClickableText
            }

            val mentionAnnotation = annotatedString
                .getStringAnnotations("mentionTag", offset, offset)
                .firstOrNull()
            if (mentionAnnotation != null) {
                println("mentionAnnotation: ${mentionAnnotation.item}")
                onClickScreenName(mentionAnnotation.item)
                return@MyClickableText
            }

            onClickBody(position, size)
        },
        onLongClick = { offset, position, size ->
            println("BodyArea: onLongClick($offset)")

            val linkAnnotation = annotatedString
                .getStringAnnotations("linkTag", offset, offset)
                .firstOrNull()
            if (linkAnnotation != null) {
                // The long-click path uses the same order, except that a mention never stops the
                // chain.
                println("onLongClick, linkAnnotation: ${linkAnnotation.item}")
                onLongClickTextLink(linkAnnotation.item)
                return@MyClickableText
            }

            val hashtagAnnotation = annotatedString
                .getStringAnnotations("hashtagTag", offset, offset)
                .firstOrNull()
            if (hashtagAnnotation != null) {
                println("onLongClick, hashtagAnnotation: ${hashtagAnnotation.item}")
                onLongClickHashtag(hashtagAnnotation.item)
                return@MyClickableText
            }

            // a long click on a mention is only logged and then handled as a long click on the body
            val mentionAnnotation = annotatedString
                .getStringAnnotations("mentionTag", offset, offset)
                .firstOrNull()
            if (mentionAnnotation != null) {
                println("onLongClick, mentionAnnotation: ${mentionAnnotation.item}")
            }

            onLongClick(position, size)
        },
    )
}

/**
 * Keeps the text field in two-way sync with inputText. Every edit writes the flow, and the
 * collected value drives the field, so a new value set by the view model (for example an empty
 * string) appears in the field. The send button hands over the text exactly as it is at click
 * time.
 */
@Composable
fun ChatEditArea(
    inputText: MutableStateFlow<String>,
    requestFocusToInputAreaEvent: SharedFlow<Unit>,
    onClickSendButton: (String) -> Unit,
    sending: State<Boolean>
) {
    val theme = Theme.currentTheme

    val text by inputText.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 入力画面
        val focusRequester = remember { FocusRequester() }
        // Keyed on the flow instance, so collection restarts only if a different flow is passed
        // in. Each Unit emitted while the row is composed moves focus into the text field.
        LaunchedEffect(requestFocusToInputAreaEvent) {
            requestFocusToInputAreaEvent.collect {
                focusRequester.requestFocus()
            }
        }
        // The field is multi-line and its Done action only logs, so the keyboard never sends a
        // message; only the button does.
        TPComposeUtil.ChatTextField(
            lightTheme = theme.isLightTheme,
            value = text,
            placeholder = { Text(text = "Message") },
            singleLine = false,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    println("onDone: $text")
                }),
            leadingIcon = null,
            trailingIcon = null,
            onValueChange = { inputText.value = it },
            modifier = Modifier
                .weight(1f)
                .padding(4.dp)
                .focusRequester(focusRequester),
            textStyle = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 18.sp,
            ),
        )
        // Enabled only while the text is non-empty and no send is in progress. For example, ""
        // disables the button, and "hi" with sending true also disables it and shows the spinner
        // in place of the label.
        Button(
            onClick = {
                println("onClickSendButton: $text")
                onClickSendButton.invoke(text)
            },
            modifier = Modifier.padding(4.dp),
            enabled = text.isNotEmpty() && !sending.value,
            colors = TPComposeUtil.buttonColors(theme.isLightTheme)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The spinner is drawn in onPrimary so it shows on the button colour, and it
                // replaces the label while sending is true.
                if (sending.value) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(14.dp)
                            .align(Alignment.Center),
                        color = MaterialTheme.colors.onPrimary,
                        strokeWidth = 1.dp
                    )
                } else {
                    Text(
                        text = stringResource(R.string.publish_send_button),
                        modifier = Modifier.padding(4.dp),
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/**
 * Draws one message as a bubble followed by an optional timestamp. The sender comes from the live
 * view or the deleted view; if neither is present, a grey "Unknown message format" line is drawn
 * and the function returns early. A deleted message keeps its sender and alignment but shows
 * "Deleted message" with no facets.
 */
@Composable
fun MessageItemView(
    ownerDid: String,
    message: ConvoDefsMessageUnion,
    onClick: (ConvoDefsMessageUnion) -> Unit,
    onLongClick: (ConvoDefsMessageUnion) -> Unit,

    onClickTextLink: (url: String) -> Unit,
    onClickHashtag: (hashtag: String) -> Unit,
    onClickScreenName: (screenName: String) -> Unit,
) {
    val fontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme

    val sender =
        message.asMessageView?.sender
            ?: message.asDeletedMessageView?.sender
    if (sender == null) {
        Text(
            text = "Unknown message format",
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.readTextColor.toColor,
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
        return
    }

    // Decides the side: a message is the owner's only when the sender's DID equals ownerDid
    // exactly.
    val isMine = sender.did == ownerDid
    val text = message.asMessageView?.text ?: "Deleted message"
    val facets = message.asMessageView?.facets
    // The annotated string is rebuilt only when text or facets change, not on every recomposition.
    val annotatedString = remember(text, facets) {
        createAnnotatedStringOfFacets(
            text,
            facets,
            theme
        )
    }
    // The same interaction source is given to the Box indication and to the clickable text.
    // Presses on the text therefore show their feedback on the bubble's box.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
    ) {
        // The corner radii are in pixels, ordered top-start, top-end, bottom-end, bottom-start.
        // The owner's bubble is end-aligned with a square bottom-end corner; the other member's
        // bubble is start-aligned with a square bottom-start corner.
        if (isMine) {
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 2.dp)
                    .background(
                        color = theme.bgMyMessageColor.toColor,
                        shape = RoundedCornerShape(50f, 50f, 0f, 50f)
                    )
                    .align(Alignment.End)
                    .indication(mutableInteractionSource, LocalIndication.current)
            ) {
                // For the owner's messages, long clicks on links and hashtags do nothing of their
                // own, and a tap on a mention goes to onClickScreenName.
                ChatBodyText(
                    annotatedString = annotatedString,
                    fontScale = fontScale,
                    theme = theme,
                    onClickTextLink = onClickTextLink,
                    onLongClickTextLink = {},

                    onClickHashtag = onClickHashtag,
                    onLongClickHashtag = {},

                    onClickScreenName = onClickScreenName,
                    onClickBody = { _, _ -> onClick(message) },
                    onLongClick = { _, _ -> onLongClick(message) },
                    interactionSource = mutableInteractionSource
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 2.dp)
                    .background(
                        color = theme.bgOtherMessageColor.toColor,
                        shape = RoundedCornerShape(50f, 50f, 50f, 0f)
                    )
                    .align(Alignment.Start)
                    .indication(mutableInteractionSource, LocalIndication.current)
            ) {
                // mentions in the other member's messages do nothing on click
                ChatBodyText(
                    annotatedString = annotatedString,
                    fontScale = fontScale,
                    theme = theme,
                    onClickTextLink = onClickTextLink,
                    onLongClickTextLink = {},

                    onClickHashtag = onClickHashtag,
                    onLongClickHashtag = {},

                    onClickScreenName = {},
                    onClickBody = { _, _ -> onClick(message) },
                    onLongClick = { _, _ -> onLongClick(message) },
                    interactionSource = mutableInteractionSource
                )
            }
        }
        // When sentAtAsDate is null, the timestamp line is left out entirely. Otherwise it is
        // aligned to the same side as the bubble.
        message.getSentAtAsDate()?.let { sentAt ->
            val context = LocalContext.current
            val formattedDate = TPDateTimeUtil.formatDateTextOrElapsedTime(
                context,
                sentAt
            )
            Text(
                text = formattedDate.toString(),
                textAlign = if (isMine) TextAlign.End else TextAlign.Start,
                style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
            )
        }
    }
}

/**
 * Draws the header for the other member. It converts the chat profile to a user-basic model and
 * looks up that DID's colour label under the bsky_social instance. The label sets both the
 * column's colour and the name's base colour via or with the theme's read-text colour.
 * onClickUserIcon takes the app.bsky profile type, not the chat type of otherMember.
 */
@Composable
fun TopNameArea(
    otherMember: ActorDefsProfileViewBasic,
    fontScale: Float,
    theme: Theme,
    muted: Boolean,
    onClickUserIcon: (work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic) -> Unit,
) {
    val userBasic = otherMember.toUserBasic
    // 表示色を決める
    val colorLabelColor = ColorLabel.getUserColor(InstanceName.bsky_social, userBasic.did)
    val baseColor = colorLabelColor.or(theme.readTextColor)
    val bgColor = theme.bgColor
    // elapsedTimeDp is fixed at 0 because the header belongs to no dated item.
    TPComposeUtil.ColorLabelColumn(
        colorLabel = colorLabelColor,
        theme = theme,
        bgColor = bgColor,
        elapsedTimeDp = 0,
        modifier = Modifier,
        modifier2 = Modifier.padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The icon size comes from the shared thumbnail size, so it matches the icons used
            // elsewhere.
            UserIconArea(
                userBasic = userBasic,
                onClickUserIcon = onClickUserIcon,
                size = TPComposeUtil.rememberActualThumbnailSizeDp()
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(4.dp),
            ) {
                // No screen name is passed and isAd is false. The mutual icon follows the global
                // TPConfig setting, and the mute mark follows the conversation's muted flag.
                NameRowArea(
                    user = userBasic,
                    userScreenName = null,
                    fontScale = fontScale,
                    theme = theme,
                    baseColor = baseColor,
                    isAd = false,
                    showMutualIcon = TPConfig.showMutualIcon.value,
                    isMuted = muted,
                )
            }
        }
    }
}
