/*
 * Renders a one-to-one chat screen from a view model's state flows and sends the user's actions
 * back to it. The screen shows the other member's name header and a pull-to-refresh message list
 * with the newest messages at the bottom. Under the list sit a text field and a send button.
 * MessageItemView draws each message as a bubble on the owner's side or the other side, with its
 * date below. ChatBodyText decides whether a tap or long press landed on a link, hashtag or
 * mention annotation or on the plain body. ChatEditArea reads and writes the view model's
 * input-text flow directly and listens for focus requests.
 */
package com.fennoria.pf_bsky.chat

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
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
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.NameRowArea
import com.fennoria.pf_bsky.timeline.UserIconArea
import com.fennoria.pf_bsky.timeline.createAnnotatedStringOfFacets
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.domain.Theme as ThemeImpl
import com.fennoria.shared_core.util.TPDateTimeUtil
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import work.socialhub.kbsky.model.chat.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageUnion

/**
 * Root composable for the chat screen. The column stacks the header, a divider, the message list,
 * which takes all leftover height, and the edit area. After the column, two effects keep the
 * list's scroll position and the view model in sync in both directions. The modifier parameter is
 * applied to the LazyColumn, not to the outer Column.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BsChatFragmentScreen(modifier: Modifier = Modifier, viewModel: BsChatFragmentViewModel) {
    // Reading redrawCount as state makes every new value recompose this screen, even though the
    // effect keyed on it does no work.
    val redrawCount by viewModel.redrawCount.collectAsState(initial = 0)
    println("BsChatFragmentScreen: $redrawCount")

    LaunchedEffect(redrawCount) {
        // restarts on each redraw request; nothing to do
    }

    // Shared by the LazyColumn and the two scroll effects at the end of the function, so all of
    // them see the same scroll position.
    val listState = rememberLazyListState()
    val items by viewModel.items.collectAsState()

    val convo by viewModel.convo.collectAsState()

    val textFontScale = FontSize.getComposeFontScale()
    val textTheme = Theme.currentTheme

    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The refresh threshold comes from config in dip. The indicator spins for as long as the view
    // model's isRefreshing is true, not only during the drag.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { viewModel.refresh() },
        refreshThreshold = TPConfig.swipeRefreshTriggerDistanceDip.value.dp,
    )
    val haptic = LocalHapticFeedback.current

    Column {
        // Recomputed only when the convo or the owner DID changes. While convo is null, the header
        // is skipped and only the divider shows.
        val otherMember = remember(convo, viewModel.ownerDid) {
            convo?.otherMember(viewModel.ownerDid)
        }
        if (otherMember != null) {
            TopNameArea(
                otherMember = otherMember,
                textFontScale = textFontScale,
                theme = textTheme,
                muted = convo?.muted ?: false,
                onClickUserIcon = { user ->
                    println("onClickUserIcon: $user")
                    viewModel.showUser(user)
                },
            )
        }
        Divider(color = Color(textTheme.listDividerColor.value))

        // weight(1f) gives the list box all height the header and edit area leave free, so the
        // edit area stays pinned to the bottom of the column.
        Box(
            modifier = Modifier
                .pullRefresh(pullRefreshState)
                .fillMaxWidth()
                .weight(1f)
        ) {
            // newest messages at the bottom
            LazyColumn(
                modifier = modifier
                    .padding(8.dp)
                    .imePadding(),
                state = listState,
                reverseLayout = true,
            ) {

                // A null list renders no rows at all. An empty list renders a single blank Text
                // item, so the two states look different to the LazyColumn.
                val itemsValue = items
                if (itemsValue != null) {
                    if (itemsValue.isEmpty()) {
                        item {
                            Text(text = "")
                        }
                    } else {
                        // The message ID from either union variant becomes the item key, so
                        // LazyColumn keeps item state across updates. IDs must be unique across
                        // the list, because LazyColumn rejects duplicate keys. A message with
                        // neither variant gets a null key and is keyed by its position.
                        itemsValue.forEachIndexed { _, message ->
                            val key =
                                message.asMessageView?.id ?: message.asDeletedMessageView?.id
                            // onClick, text links, hashtags and screen names are wired to empty
                            // lambdas here. The only visible reaction is the haptic pulse on long
                            // press.
                            item(key = key) {
                                MessageItemView(
                                    ownerDid = viewModel.ownerDid,
                                    message = message,
                                    onClick = {},
                                    onLongClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    },
                                    onClickTextLink = {},
                                    onClickHashtag = {},
                                    onClickScreenName = {},
                                )
                            }
                        }
                    }
                }
            }
            // Drawn after the list inside the same Box, so it overlays the top edge of the list.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }

        // Passed as State rather than a plain Boolean, so only ChatEditArea recomposes when
        // sending flips.
        val sending = viewModel.sending.collectAsState()
        // The trailing lambda receives the current input text and forwards it to the view model.
        // Clearing the field is left to the view model, because the text field only mirrors
        // inputText.
        ChatEditArea(viewModel.inputText, viewModel.requestFocusToInputAreaEvent, {
            println("onClickSendButton: $it")
            viewModel.onClickSendButton(it)
        }, sending)
        TPComposeUtil.MyDummySpacer(viewModel.dummySpacerRatioForChatFragment)
    }

    // derivedStateOf makes the effect below restart only when the first visible index changes, not
    // on every pixel of scroll. Because the layout is reversed, index 0 is the newest message at
    // the bottom.
    val firstVisibleItemIndex by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    LaunchedEffect(firstVisibleItemIndex) {
        viewModel.updateScrollPositionFromScreen(firstVisibleItemIndex)
    }
    // Keyed on the view model, so one collector lives as long as this composition. Each emission
    // jumps to index 0, which in the reversed list is the newest message, with no animation.
    LaunchedEffect(viewModel) {
        viewModel.scrollPositionToScreen.collect {
            println("scrollPositionToScreen")
            listState.scrollToItem(
                index = 0,
                scrollOffset = 0,
            )
        }
    }
}

@Preview
@Composable
fun BsChatFragmentScreenPreview() {
    // Only sets up theme and font config and draws nothing.
    preparePreviewConfig()
}

@Preview
@Composable
fun BsChatFragmentScreenPreview_noItems() {
    preparePreviewConfig()
    // Builds a bare view model and feeds it an empty list, which exercises the single-blank-item
    // branch of the list.
    val viewModel = BsChatFragmentViewModel()
    viewModel.setPreviewItems(emptyList())
    BsChatFragmentScreen(viewModel = viewModel)
}

/**
 * Theme.currentTheme and FontSize are global state that the composables read directly. They must
 * be set before any preview composes, or the previews read whatever those globals hold.
 */
private fun preparePreviewConfig() {
    Theme.currentTheme = ThemeImpl()
    Theme.currentTheme.bodyTextColor.value = -12303292
    Theme.currentTheme.dateTextColor.value = -7829368
    FontSize.load(100)
}

@Composable
fun TopNameArea(
    otherMember: ActorDefsProfileViewBasic,
    textFontScale: Float,
    theme: Theme,
    muted: Boolean,
    onClickUserIcon: (work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic) -> Unit
) {
    // IntrinsicSize.Min fixes the row height to its content's minimum intrinsic height, so a child
    // that fills the height, such as the color label strip, matches the icon and name column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
    ) {
        val bsUser = otherMember.toUserBasic
        // The label color is looked up per user DID under the bsky_social instance. The same value
        // feeds both the label strip and the screen-name color.
        val labelColor = ColorLabel.getUserColor(InstanceName.bsky_social, bsUser.did)
        val screenNameColor = labelColor.or(theme.readTextColor)
        TPComposeUtil.LegacyColorLabelArea(labelColor, theme, 0)

        // Only the value modulo 1000 is used as the size. For example, a config value of 1048
        // yields 48.dp and 64 yields 64.dp. It is recomputed only when the config value changes.
        val thumbnailSizeDip = remember(TPConfig.thumbnailSizeDip.value) {
            (TPConfig.thumbnailSizeDip.value % 1000).dp
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                UserIconArea(
                    bsUser,
                    onClickUserIcon,
                    thumbnailSizeDip
                )

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(4.dp)
                ) {
                    // The three null arguments and false are passed positionally. Only the user,
                    // the font scale, the theme, the screen-name color, the mutual-icon setting
                    // and the muted flag vary here.
                    NameRowArea(
                        bsUser,
                        null,
                        null,
                        null,
                        textFontScale,
                        theme,
                        screenNameColor,
                        false,
                        TPConfig.showMutualIcon.value,
                        muted,
                    )
                }
            }
        }
    }
}

/**
 * Renders one message as a rounded bubble aligned to the owner's side or the other side, with its
 * send date underneath. Tap and long-press results are passed to the callbacks with the whole
 * message.
 */
@Composable
fun MessageItemView(
    ownerDid: String,
    message: ConvoDefsMessageUnion,
    onClick: (ConvoDefsMessageUnion) -> Unit,
    onLongClick: (ConvoDefsMessageUnion) -> Unit,
    onClickTextLink: (String) -> Unit,
    onClickHashtag: (String) -> Unit,
    onClickScreenName: (String) -> Unit,
) {
    val textFontScale = FontSize.getComposeFontScale()
    val textTheme = Theme.currentTheme

    // A live message and a deleted message both carry a sender. Any other union variant has none
    // and falls into the fallback text, and the early return keeps the rest of the layout from
    // running.
    val sender = message.asMessageView?.sender ?: message.asDeletedMessageView?.sender
    if (sender == null) {
        Text(
            text = "Unknown message format",
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = Color(textTheme.readTextColor.value),
                fontSize = 12.sp * textFontScale,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
        return
    }
    // Decides alignment, bubble color, which corner is square and the date alignment below. For
    // example, a sender DID equal to ownerDid puts the bubble at the end with its bottom-end
    // corner square.
    val mine = sender.did == ownerDid

    // One source is shared by the bubble's indication modifier and the clickable text, so a press
    // on the text draws the press indication over the whole bubble background.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
    ) {
        // A deleted message has no text view, so it shows the fixed "Deleted message" string with
        // null facets, which means no annotations.
        val bodyText = message.asMessageView?.text ?: "Deleted message"
        val facets = message.asMessageView?.facets

        // Rebuilt only when the text or the facets change, which avoids re-parsing facets on every
        // recomposition.
        val annotatedBodyText = remember(bodyText, facets) {
            createAnnotatedStringOfFacets(bodyText, facets, textTheme)
        }

        // RoundedCornerShape takes pixel radii in the order topStart, topEnd, bottomEnd,
        // bottomStart. The owner's bubble has a square bottom-end corner, and the other side's
        // bubble has a square bottom-start corner.
        if (mine) {
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 2.dp)
                    .background(
                        Color(textTheme.bgMyMessageColor.value),
                        RoundedCornerShape(50f, 50f, 0f, 50f)
                    )
                    .align(Alignment.End)
                    .indication(interactionSource, LocalIndication.current)
            ) {
                // Only the owner's bubble forwards mention taps to onClickScreenName. The other
                // branch passes an empty lambda in that position, so mentions in received messages
                // do nothing on tap.
                ChatBodyText(
                    annotatedBodyText,
                    textFontScale,
                    textTheme,
                    onClickTextLink,
                    {},
                    onClickHashtag,
                    {},
                    onClickScreenName,
                    { _, _ ->
                        onClick(message)
                    },
                    { _, _ ->
                        onLongClick(message)
                    },
                    interactionSource = interactionSource
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 2.dp)
                    .background(
                        Color(textTheme.bgOtherMessageColor.value),
                        RoundedCornerShape(50f, 50f, 50f, 0f)
                    )
                    .align(Alignment.Start)
                    .indication(interactionSource, LocalIndication.current)
            ) {
                ChatBodyText(
                    annotatedBodyText,
                    textFontScale,
                    textTheme,
                    onClickTextLink,
                    {},
                    onClickHashtag,
                    {},
                    {},
                    { _, _ ->
                        onClick(message)
                    },
                    { _, _ ->
                        onLongClick(message)
                    },
                    interactionSource = interactionSource
                )
            }
        }

        // When no send date can be derived, the date line is omitted entirely rather than shown
        // blank.
        val sentAt = message.getSentAtAsDate()

        val context = LocalContext.current
        if (sentAt != null) {
            Text(
                text = TPDateTimeUtil.formatDateTextOrElapsedTime(
                    context, sentAt
                ).toString(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                textAlign = if (mine) TextAlign.End else TextAlign.Start,
                style = TextStyle(
                    color = Color(textTheme.dateTextColor.value),
                    fontSize = 12.sp * textFontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
        }
    }
}

/**
 * Clickable body text that routes a tap by the annotation under the tapped character offset. Links
 * are checked first, then hashtags, then mentions. The first match calls its handler and returns,
 * and only an unannotated spot reaches onClickBody with the tap position and layout size.
 */
@Composable
fun ChatBodyText(
    annotatedString: AnnotatedString,
    textFontScale: Float,
    theme: Theme,
    onClickTextLink: (url: String) -> Unit,
    onLongClickTextLink: (url: String) -> Unit,
    onClickHashtag: (url: String) -> Unit,
    onLongClickHashtag: (url: String) -> Unit,
    onClickScreenName: (screenName: String) -> Unit,
    onClickBody: (Offset, IntSize) -> Unit,
    onLongClick: (Offset, IntSize) -> Unit,
    interactionSource: MutableInteractionSource
) {
    // The line height is derived from the same scaled 13sp size, so line spacing grows with the
    // user's font scale.
    val style = TextStyle(
        color = Color(theme.bodyTextColor.value),
        fontSize = 13.sp * textFontScale,
        fontFamily = TPComposeFontProvider.myFontFamily,
        lineHeight = TPComposeUtil.calcLineHeight(13.sp * textFontScale),
    )

    MyClickableText(
        text = annotatedString,
        modifier = Modifier.padding(
            horizontal = 12.dp,
            vertical = 8.dp,
        ),
        textStyle = style,
        onClick = { offset, tapPosition, layoutSize ->
            run {
                // A zero-length range at the tapped offset returns every linkTag annotation
                // covering that character. If annotations overlap, only the first is used.
                annotatedString.getStringAnnotations("linkTag", offset, offset)
                    .firstOrNull()?.let {
                        println("linkAnnotation: ${it.item}")
                        onClickTextLink(it.item)
                        return@MyClickableText
                    }
            }
            run {
                annotatedString.getStringAnnotations("hashtagTag", offset, offset)
                    .firstOrNull()?.let {
                        println("hashtagAnnotation: ${it.item}")
                        onClickHashtag(it.item)
                        return@MyClickableText
                    }
            }
            run {
                annotatedString.getStringAnnotations("mentionTag", offset, offset)
                    .firstOrNull()?.let {
                        println("mentionAnnotation: ${it.item}")
                        onClickScreenName(it.item)
                        return@MyClickableText
                    }
            }
            // 本文のクリック検知
            onClickBody(tapPosition, layoutSize)
        },
        onLongClick = { offset, tapPosition, layoutSize ->
            println("BodyArea: onLongClick($offset)")
            // 本文のLongクリック検知
            run {
                // Long press uses the same order as a tap. A link or hashtag match stops the
                // handler before the body's onLongClick runs.
                annotatedString.getStringAnnotations("linkTag", offset, offset)
                    .firstOrNull()?.let {
                        println("onLongClick, linkAnnotation: ${it.item}")
                        onLongClickTextLink(it.item)
                        return@MyClickableText
                    }
            }
            run {
                annotatedString.getStringAnnotations("hashtagTag", offset, offset)
                    .firstOrNull()?.let {
                        println("onLongClick, hashtagAnnotation: ${it.item}")
                        onLongClickHashtag(it.item)
                        return@MyClickableText
                    }
            }
            // mentions have no long-click action of their own; fall through to the body handler
            run {
                // Unlike a link or hashtag, a mention match only logs, so the body's onLongClick
                // still fires, for example to trigger the haptic pulse in the list.
                annotatedString.getStringAnnotations("mentionTag", offset, offset)
                    .firstOrNull()?.let {
                        println("onLongClick, mentionAnnotation: ${it.item}")
                    }
            }
            onLongClick(tapPosition, layoutSize)

        },
        interactionSource = interactionSource
    )
}

/**
 * A text field and a send button bound straight to the view model's flows. Typing writes into
 * inputText, and every value emitted on requestFocusToInputAreaEvent moves focus to the field.
 */
@Composable
fun ChatEditArea(
    inputText: MutableStateFlow<String>,
    requestFocusToInputAreaEvent: MutableSharedFlow<Unit>,
    onClickSendButton: (text: String) -> Unit,
    sending: State<Boolean>,
) {
    val textTheme = Theme.currentTheme

    // The field shows this collected value, so the flow is the only source of truth. Setting
    // inputText from outside, for example to empty it after sending, updates the field.
    val text by inputText.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 8.dp,
                vertical = 0.dp,
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val requester = remember { FocusRequester() }

        // Restarts only if a different flow instance is passed. The requester is attached to the
        // field's modifier below, and requestFocus needs that attachment to be in place.
        LaunchedEffect(requestFocusToInputAreaEvent) {
            requestFocusToInputAreaEvent.collect { requester.requestFocus() }
        }

        // It is a multi-line field with ImeAction.None. The onDone handler only logs, so sending
        // happens only through the button.
        TPComposeUtil.ChatTextField(
            lightTheme = textTheme.isLightTheme,
            value = text,
            placeholder = { Text(text = "") },
            singleLine = false,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.None),
            keyboardActions = KeyboardActions(onDone = {
                println("onDone: $text")
            }),
            leadingIcon = null,
            trailingIcon = null,
            onValueChange = {
                inputText.value = it
            },
            modifier = Modifier
                .weight(1f)
                .padding(4.dp)
                .focusRequester(requester),
            textStyle = TextStyle(
                color = Color(textTheme.bodyTextColor.value),
                fontSize = 18.sp,
            ),
        )
        // Enabled only when there is text and no send is in progress. For example, "hi" while
        // sending is false enables it, and an empty field or sending == true disables it, which
        // blocks double sends.
        Button(
            onClick = {
                println("onClickSendButton: $text")
                onClickSendButton(text)
            },
            modifier = Modifier.padding(4.dp),
            enabled = text.isNotEmpty() && !sending.value,
            colors = TPComposeUtil.buttonColors(LocalContext.current, textTheme.isLightTheme)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // While sending, a small spinner takes the place of the button label inside the
                // same centered box.
                if (sending.value) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(14.dp)
                            .align(Alignment.Center),
                        color = MaterialTheme.colors.onPrimary,
                        strokeWidth = 1.dp,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.write_view_send_button),
                        modifier = Modifier.padding(4.dp),
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }
        }
    }
}
