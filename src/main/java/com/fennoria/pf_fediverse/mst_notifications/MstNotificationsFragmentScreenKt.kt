/*
 * Renders a notifications list for a Mastodon-style account in Jetpack Compose, fed by
 * MstNotificationsFragmentViewModel. The top-level screen collects the view model's UI state,
 * refresh flag and redraw counter, and turns each list entry into either a notification row or a
 * pager row inside a pull-to-refresh LazyColumn. A notification row passes through
 * RenderNotification, which adds the background, color label, click, long-click and pinch-zoom
 * handling. NotificationContent then picks a renderer by notification type, and every type that
 * has an account ends in ReactionUserAndQuotedPost. All user input goes back through the view
 * model's ScreenListener, and scroll position flows both ways through TPComposeCollectListEvent.
 */
package com.fennoria.pf_fediverse.mst_notifications

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.core_compose.ScrollBar
import com.fennoria.core_compose.TPComposeCollectListEvent
import com.fennoria.core_compose.TPComposeEmojiUtil
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalUserIcon
import com.fennoria.core_compose.pinch_zooming.pinchZooming
import com.fennoria.core_compose.toColor
import com.fennoria.core_fediverse.AppCacheFediverse
import com.fennoria.core_fediverse.createdAtAsDate
import com.fennoria.core_fediverse.listdata.MstNotificationListData
import com.fennoria.core_fediverse.listdata.MstPagerListData
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.displayNameOrAcct
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.pf_core.lazy_column.ZoomingIndicator
import com.fennoria.pf_core.lazy_column.pullrefresh.PullRefreshLayout
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.timeline_renderer_impl.compose.LegacyMstQuoteArea
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

/**
 * Entry composable for the screen. The list, the zoom indicator and the scrollbar are drawn inside
 * the pull-to-refresh layout, and the scroll-event collectors are attached after it.
 */
@Composable
fun MstNotificationsFragmentScreen(
    modifier: Modifier = Modifier,
    viewModel: MstNotificationsFragmentViewModel
) {
    // Reading the redraw counter's value here subscribes this composable to it, so any change to
    // the counter recomposes the whole screen. The same State object is also handed to each row.
    val redrawCountState = viewModel.redrawCount.collectAsState(0)
    val redrawCount = redrawCountState.value
    println("MstNotificationsFragmentScreen: $redrawCount")
    LaunchedEffect(redrawCount) {
    }
    val listState = rememberLazyListState()
    val state = viewModel.uiState.collectAsState()
    val items = state.value.items
    // The font scale and theme are read once per composition and passed down, so rows do not each
    // look them up.
    val composeFontScale = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // Kept as State rather than unwrapped here, so the refresh indicator follows the view model's
    // flag.
    val isRefreshing = viewModel.isRefreshing.collectAsState()

    PullRefreshLayout(
        refreshing = isRefreshing.value,
        onRefresh = { viewModel.refresh() },
    ) {
        // The caller's modifier is applied only to the list, not to the refresh layout or the
        // scrollbar.
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState,
        ) {
            // Entries that are neither notification data nor pager data are skipped silently,
            // because the when has no else branch.
            items.forEachIndexed { index, data ->
                when (data) {
                    is MstNotificationListData -> {
                        // LazyColumn needs each key to be unique, and a repeated data.key throws
                        // at layout time. Stable keys also keep scroll position and row state when
                        // items are inserted above.
                        item(key = data.key) {
                            // The row receives the full item list, the redraw State and the UI
                            // State along with its own data, so it can react to changes beyond its
                            // own entry.
                            MstNotificationsFragmentNotificationItem(
                                index, data, theme, composeFontScale, viewModel, items, redrawCountState, state
                            )
                        }
                    }
                    is MstPagerListData -> {
                        item(key = data.key) {
                            // Pager rows get the same inputs, except the UI state and the font
                            // scale.
                            MstNotificationsFragmentPagerItem(index, data, theme, viewModel, items, redrawCountState)
                        }
                    }
                }
            }
        }
        // The zoom indicator is composed only while a pinch zoom is in progress, and shows the
        // current zoomScale from the UI state.
        if (state.value.zooming) {
            ZoomingIndicator(scale = state.value.zoomScale)
        }
        // The scrollbar shares listState with the LazyColumn, so it follows the same scroll
        // offset.
        ScrollBar(Modifier, listState, false)
    }

    // 外部イベント受信
    with(TPComposeCollectListEvent) {
        // スクロール位置の変化を監視
        ObserveLazyColumnPositionToViewModel({ index, _ -> viewModel.updateScrollPositionFromScreen(index) }, listState)
        // スクロール位置の指示を受信
        CollectScrollPositionToScreen(viewModel.scrollPositionToScreen, listState)
        // 少しだけ画面を上にスクロールするイベントを受信
        CollectShiftUpLittleEvent(viewModel.shiftUpLittleEvent, listState)
        // 少しだけ画面を下にスクロールするイベントを受信
        CollectShiftDownLittleEvent(viewModel.shiftDownLittleEvent, listState)
    }
}

/**
 * Debug helper that logs how many times the calling composable has been composed. In release
 * configuration (debugMode false) it does nothing.
 */
@Composable
internal fun LogCompositions(tag: String) {
    if (TkConfig.debugMode) {
        // The counter survives recompositions because it is remembered. It is a plain object
        // rather than Compose state, so incrementing it never causes another recomposition.
        val counter = remember { RecompositionCounter(0) }
        // The value is logged before it is incremented, so the first composition logs 0, the next
        // logs 1, and so on.
        MyLog.d("MstNotificationsFragmentScreen: $tag ${counter.value} $currentRecomposeScope")
        counter.value++
    }
}

/**
 * Plain mutable holder. Its writes are not observed by Compose, which is what lets LogCompositions
 * count without feeding back into recomposition.
 */
private class RecompositionCounter(var value: Int)

/**
 * Emoji-reaction layout: the reaction badge with the "reacted" text, then the reacting user's
 * avatar, name and the reacted-to status. Status and avatar clicks are forwarded to the listener.
 */
@Composable
private fun RenderEmojiReactionContent(
    notification: Notification,
    enableAnimation: Boolean,
    emojiHelper: EmojiHelper?,
    accountIdWIN: AccountIdWIN,
    interactionSource: MutableInteractionSource,
    theme: Theme,
    listener: MstNotificationsFragmentViewModel.ScreenListener,
    fontScale: Float,
    nameColor: TPColor,
    user: Account
) {
    EmojiReactionRow(notification, enableAnimation, listener, emojiHelper, theme, fontScale, nameColor, user)

    /**
     * The thumbnail size is remembered once and shared with ReactionUserAndQuotedPost, so the
     * avatar matches the configured thumbnail size.
     */
    val iconSize = TPComposeUtil.rememberActualThumbnailSizeDp()
    ReactionUserAndQuotedPost(
        iconSize,
        user,
        emojiHelper,
        notification,
        fontScale,
        theme,
        nameColor,
        accountIdWIN,
        onClickStatus = {
            listener.onClickStatus(notification.status)
        },
        onClickUser = {
            listener.onClickUserIcon(it)
        }
    )
}

/**
 * Draws the reaction badge followed by a name line built from the notification_reactioned string.
 * It draws nothing when the notification carries no emojiReaction, which is the case in the item
 * preview.
 */
@Composable
fun EmojiReactionRow(
    notification: Notification,
    enableAnimation: Boolean,
    listener: MstNotificationsFragmentViewModel.ScreenListener,
    emojiHelper: EmojiHelper?,
    theme: Theme,
    fontScale: Float,
    nameColor: TPColor,
    user: Account
) {
    // This early return leaves the Row uncomposed, so the caller still draws the user and status
    // area below.
    val emojiReaction = notification.emojiReaction ?: return

    // Emoji Reaction :sticker:
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp, 4.dp, 12.dp, 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a thin, half-transparent gray rounded border. Only the badge is clickable
        // and reports the whole notification through onClickEmojiReaction; the text beside it is
        // not.
        Box(
            modifier = Modifier
                .border(
                    0.5f.dp,
                    TPColor.COLOR_GRAY.toColor.copy(alpha = 0.5f),
                    RoundedCornerShape(4.dp)
                )
                .clickable {
                    listener.onClickEmojiReaction(notification)
                }
                .padding(4.dp),
        ) {
            // The reaction is converted to the shared emoji model. Whether it has an image URL
            // decides how it is drawn.
            val emoji = emojiReaction.toTPEmoji
            // An emoji without an image URL is drawn as text, with twemoji inline content resolved
            // from its shortcode. An emoji with a URL is drawn as an image.
            if (emoji.url.isEmpty()) {
                // twemoji
                val emojiInlineContentMap = mutableMapOf<String, InlineTextContent>()
                val emojiText = buildAnnotatedString {
                    with(TPComposeEmojiUtil) { buildTwitterEmojiAnnotatedString(
                        emoji.shortcode,
                        emojiHelper,
                        emojiInlineContentMap,
                    ) {
                    } }
                }

                // The font size scales with the user's font scale: at fontScale 1.2 the emoji is
                // drawn at 26.4sp.
                Text(
                    emojiText,
                    modifier = Modifier,
                    color = theme.systemTextColor.toColor,
                    fontSize = 22.sp * fontScale,
                    inlineContent = emojiInlineContentMap,
                )
            } else {
                // The image height follows the same scale, so 32dp becomes 48dp at fontScale 1.5.
                val imageModifier = Modifier.height(32.dp * fontScale)
                TPComposeEmojiUtil.EmojiImage(emoji, enableAnimation, modifier = imageModifier)
            }
        }

        Spacer(modifier = Modifier.width(6.dp))

        // This map is separate from the badge's map, so the name line's custom-emoji placeholders
        // are resolved only within this text.
        val contentEmojiInlineContentMap = mutableMapOf<String, InlineTextContent>()
        val contentEmojiText = buildAnnotatedString {
            // stringResource can be called here because buildAnnotatedString is inline and runs
            // inside this composable. The display name, or the acct when there is none, fills the
            // string's placeholder.
            val text = stringResource(
                R.string.notification_reactioned,
                user.displayNameOrAcct
            )
            // The user's custom emojis are converted so that shortcodes in the display name can be
            // replaced by inline images.
            val userEmojis = user.emojis.map { it.toTPEmoji }
            with(TPComposeEmojiUtil) { buildEmojiAnnotatedString(
                text,
                emojiHelper,
                userEmojis,
                contentEmojiInlineContentMap,
                EmojiSizeType.Name,
            ) }
        }
        // The name line is drawn at 90% of the font scale (0.9 at scale 1.0). The null third
        // argument is where ReactionUserAndQuotedPost passes the notification time.
        TPComposeUtil.NameRowAreaWithText(
            contentEmojiText,
            contentEmojiInlineContentMap,
            null,
            scale = fontScale * 0.9f,
            theme = theme,
            nameColor = nameColor,
        )
    }
}

/**
 * Layout for follow, reblog, favourite, poll and the other non-mention, non-reaction types. It
 * shows a type icon with a reason sentence, then the shared user and status area.
 */
@Composable
private fun RenderOtherNotificationContent(
    notification: Notification,
    emojiHelper: EmojiHelper?,
    accountIdWIN: AccountIdWIN,
    theme: Theme,
    listener: MstNotificationsFragmentViewModel.ScreenListener,
    fontScale: Float,
    nameColor: TPColor,
    user: Account
) {
    // The resolver returns null only for Mention and EmojiReaction. NotificationContent routes
    // both of those elsewhere, but a null here skips the whole block, including the user and
    // status area.
    val iconAndReason = resolveNotificationIconAndReasonText(notification, user)
        ?: return

    val (reactionIcon, reactionStringId) = iconAndReason

    val iconSize = TPComposeUtil.rememberActualThumbnailSizeDp()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon sizing matches RenderMentionContent. The outer 6dp padding on each side plus
        // requiredWidth(iconSize - 12.dp) keeps the slot equal to the thumbnail width, so a 48dp
        // thumbnail gives a 36dp box, and the inner 4dp padding draws a 28dp icon.
        TPComposeUtil.ImageByIconWithColor(
            reactionIcon,
            "",
            modifier = Modifier
                .padding(6.dp)
                .requiredWidth(iconSize - 12.dp)
                .padding(4.dp)
        )

        // The reason text may contain the user's display name, so the user's custom emojis are
        // expanded into inline content here as well.
        val contentEmojiInlineContentMap = mutableMapOf<String, InlineTextContent>()
        val contentEmojiText = buildAnnotatedString {
            val userEmojis = user.emojis.map { it.toTPEmoji }
            with(TPComposeEmojiUtil) { buildEmojiAnnotatedString(
                reactionStringId,
                emojiHelper,
                userEmojis,
                contentEmojiInlineContentMap,
                EmojiSizeType.Name,
            ) }
        }
        // Same 0.9 scale and no timestamp as the reaction text, so every type's header line looks
        // alike.
        TPComposeUtil.NameRowAreaWithText(
            contentEmojiText,
            contentEmojiInlineContentMap,
            null,
            scale = fontScale * 0.9f,
            theme = theme,
            nameColor = nameColor,
        )
    }

    // Drawn after the header Row, so the icon line sits above the avatar, name and quoted-status
    // block.
    ReactionUserAndQuotedPost(
        iconSize,
        user,
        emojiHelper,
        notification,
        fontScale,
        theme,
        nameColor,
        accountIdWIN,
        onClickStatus = {
            listener.onClickStatus(notification.status)
        },
        onClickUser = {
            listener.onClickUserIcon(it)
        }
    )
}

/**
 * Dispatches by notification type to one of three renderers. Mention and EmojiReaction have
 * dedicated layouts, and every other type goes through the icon-and-reason layout.
 */
@Composable
private fun NotificationContent(
    notification: Notification,
    enableAnimation: Boolean,
    emojiHelper: EmojiHelper?,
    accountIdWIN: AccountIdWIN,
    interactionSource: MutableInteractionSource,
    listener: MstNotificationsFragmentViewModel.ScreenListener,
    theme: Theme,
    fontScale: Float,
    nameColor: TPColor
) {
    // A notification without an account renders nothing at all, because every layout below needs
    // the user.
    val user = notification.account ?: return

    when (notification.type) {
        Notification.Type.Mention -> {
            RenderMentionContent(notification, emojiHelper, accountIdWIN, theme, listener, fontScale, nameColor, user)
        }
        Notification.Type.EmojiReaction -> {
            // interactionSource is passed along here but is not forwarded by the reaction
            // renderer.
            RenderEmojiReactionContent(notification, enableAnimation, emojiHelper, accountIdWIN, interactionSource, theme, listener, fontScale, nameColor, user)
        }
        else -> {
            RenderOtherNotificationContent(notification, emojiHelper, accountIdWIN, theme, listener, fontScale, nameColor, user)
        }
    }
}

/**
 * Shared lower block: the avatar on the left, then the name line with the notification time, then
 * the referenced status when there is one. onClickUser defaults to doing nothing.
 */
@Composable
private fun ReactionUserAndQuotedPost(
    iconSize: Dp,
    user: Account,
    emojiHelper: EmojiHelper?,
    notification: Notification,
    fontScale: Float,
    theme: Theme,
    nameColor: TPColor,
    accountIdWIN: AccountIdWIN,
    onClickStatus: () -> Unit,
    onClickUser: (Account) -> Unit = {},
) {
    // The avatar click passes the whole Account object back, not just its id.
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Icon
        UniversalUserIcon(
            thumbnailSize = iconSize,
            url = IconResOrUrl.IconUrl(user.avatar),
            userName = user.userName,
            onClick = { onClickUser(user) },
        )

        // Name etc
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 4.dp, bottom = 4.dp)
        ) {
            // Name Row
            val emojiInlineContentMap = mutableMapOf<String, InlineTextContent>()
            // The mutual-follow mark is appended first, so it comes before the @username in the
            // same annotated string and shares its inline-content map.
            val emojiText = buildAnnotatedString {
                // mutual follow mark
                val showMutualIcon = TPConfig.showMutualIcon.value
                // The setting is read on each composition, so turning it off removes the mark the
                // next time the row is composed.
                if (showMutualIcon) {
                    appendMutualFollowMark(
                        this,
                        user,
                        accountIdWIN,
                        emojiInlineContentMap,
                    )
                }

                // The name line shows the userName prefixed with "@", not the display name, while
                // custom emojis are still expanded.
                val userNameWithAt = "@" + user.userName
                val userEmojis = user.emojis.map { it.toTPEmoji }
                with(TPComposeEmojiUtil) { buildEmojiAnnotatedString(
                    userNameWithAt,
                    emojiHelper,
                    userEmojis,
                    emojiInlineContentMap,
                    EmojiSizeType.Name,
                ) }
            }
            // Unlike the header lines, this line uses the full font scale and passes the
            // notification's creation date as the time to show.
            TPComposeUtil.NameRowAreaWithText(
                emojiText,
                emojiInlineContentMap,
                notification.createdAtAsDate,
                scale = fontScale,
                theme = theme,
                nameColor = nameColor,
            )

            // Quoted
            val quoteStatus = notification.status
            // The instance name is passed to the quote area alongside the status.
            val instanceName = accountIdWIN.instanceName
            // Follow-type notifications usually carry no status. In that case no quote area is
            // drawn and onClickStatus is never reachable.
            if (quoteStatus != null) {
                // The quoted status is always shown as read and unmuted, with no blocked-user
                // handling, and with an empty list in place of extra data. Tapping it calls
                // onClickStatus.
                LegacyMstQuoteArea(
                    quoteStatus,
                    unread = false,
                    emojiHelper,
                    emptyList(),
                    MuteCheckResult.None,
                    onClickQuoteArea = onClickStatus,
                    isBlockingUserForStatus = false,
                    instanceName,
                )
            }
        }
    }
}

/**
 * Mention layout: a fixed reply icon, then the shared user and status area. Unlike the other
 * types, there is no reason sentence.
 */
@Composable
fun RenderMentionContent(
    notification: Notification,
    emojiHelper: EmojiHelper?,
    accountIdWIN: AccountIdWIN,
    theme: Theme,
    listener: MstNotificationsFragmentViewModel.ScreenListener,
    fontScale: Float,
    nameColor: TPColor,
    user: Account
) {
    val iconSize = TPComposeUtil.rememberActualThumbnailSizeDp()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon Row holds only the icon, using the same width arithmetic as
        // RenderOtherNotificationContent, so the icons of different types line up.
        TPComposeUtil.ImageByIconWithColor(
            TPIcons.reply,
            "",
            modifier = Modifier
                .padding(6.dp)
                .requiredWidth(iconSize - 12.dp)
                .padding(4.dp)
        )
    }

    ReactionUserAndQuotedPost(
        iconSize,
        user,
        emojiHelper,
        notification,
        fontScale,
        theme,
        nameColor,
        accountIdWIN,
        onClickStatus = {
            listener.onClickStatus(notification.status)
        },
        onClickUser = {
            listener.onClickUserIcon(it)
        }
    )
}

/**
 * Wraps one notification in the color-labeled row container. It sets the background, pinch zoom,
 * ripple, tap and long-press handling, then delegates the content to NotificationContent.
 */
@Composable
internal fun RenderNotification(
    notification: Notification,
    theme: Theme,
    state: MstNotificationsFragmentViewModel.UiState,
    listener: MstNotificationsFragmentViewModel.ScreenListener,
    fontScale: Float,
) {
    // One remembered interaction source is shared by the indication modifier and
    // combinedClickable, so presses detected by the latter drive the ripple drawn by the former.
    val interactionSource = remember { MutableInteractionSource() }
    // Mentions get the theme's mention background; every other type uses the normal background.
    val bgColor = when (notification.type) {
        Notification.Type.Mention -> theme.bgMentionColor
        else -> theme.bgColor
    }
    val instanceName = state.accountIdWIN.instanceName
    // The label color is looked up by instance name and account id. Without an account or id it
    // falls back to LABEL_COLOR_NONE.
    val userColor = notification.account?.id?.let { ColorLabel.getUserColor(instanceName, it) }
        ?: ColorLabel.LABEL_COLOR_NONE
    val textColor = userColor.or(theme.readTextColor)
    val haptic = LocalHapticFeedback.current
    // Pinch zoom goes on the outer container modifier, and the click handling goes on the inner
    // one, so a pinch gesture is not taken by the row's click handler.
    TPComposeUtil.ColorLabelColumn(
        userColor,
        theme,
        bgColor,
        0,
        Modifier
            .pinchZooming(
                enabled = TPConfig.enablePinchZoom.value,
                onStart = { listener.onStartZooming() },
                onZooming = { listener.onZooming(it) },
                onEnd = { listener.onEndZooming() },
            ),
        Modifier
            .indication(interactionSource, LocalIndication.current)
            .padding(0.dp, 4.dp, 4.dp, 4.dp)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    listener.onLongClick(notification)
                },
                onClick = {
                    listener.onClick(notification)
                }
            ),
    ) {
        // The label-derived text color is used as the name color throughout the content.
        NotificationContent(
            notification, state.enableAnimation, state.emojiHelper, state.accountIdWIN,
            interactionSource, listener, theme, fontScale, textColor
        )
    }
}

// Mutual follow indication mark (Fediverse version)
private fun appendMutualFollowMark(
    builder: AnnotatedString.Builder,
    user: Account,
    accountIdWIN: AccountIdWIN,
    inlinedContentMap: MutableMap<String, InlineTextContent>,
    rightMargin: Dp = 2.dp,
) {
    // The follow relations cache is per account. If it is not yet loaded, it is filled
    // synchronously here during composition, so the lookup below can find the user.
    val repository = AppCacheFediverse.getFediverseFollowRelationRepository(accountIdWIN)
    if (!repository.isLoaded()) {
        MyLog.ii("サブアカウントの場合など、起動時に未ロードのパターンっぽいのでここで同期取得する($accountIdWIN)")
        repository.loadSync()
    }
    // The user's screen name is qualified with the account's instance name and converted to an
    // acct, which is the key used for the relation lookup.
    val userUniversal = user.toScreenNameWIN(accountIdWIN.instanceName).toAcct
    val relationOfUser = repository.getByFullAcct(userUniversal)
    // An unknown user is logged and gets no mark. The rest of the name line is built as usual.
    if (relationOfUser == null) {
        MyLog.ww("relationOfUser is null: $userUniversal")
        return
    }
    // Precedence is mutual, then following, then followed. A relation in neither direction returns
    // without appending anything.
    val mark: Pair<IconWithColor, String> = when {
        relationOfUser.following && relationOfUser.followed -> Pair(TPIcons.mutualFollow, "Mutual Follow")
        relationOfUser.following -> Pair(TPIcons.following, "Following")
        relationOfUser.followed -> Pair(TPIcons.followed, "Followed")
        else -> return
    }

    // The icon is inserted at 0.9em of the surrounding text, with a 2dp trailing gap by default.
    // The label string is passed along with the icon.
    with(TPComposeUtil) { builder.appendIconInlineContent(
        inlinedContentMap,
        mark.first,
        mark.second,
        0.9.em,
        Modifier.padding(end = rightMargin)
    ) }
}

/**
 * Maps a notification type to an icon and a reason sentence for the generic layout. It must be
 * composable because it reads string resources.
 */
@Composable
fun resolveNotificationIconAndReasonText(
    notification: Notification,
    user: Account
): Pair<IconWithColor, String>? {
    // The when covers every enum constant without an else, so adding a new Notification.Type stops
    // compilation until it is handled here.
    return when (notification.type) {
        // null tells RenderOtherNotificationContent to draw nothing. NotificationContent never
        // sends these two types there.
        Notification.Type.Mention -> null
        Notification.Type.EmojiReaction -> null
        Notification.Type.Follow -> Pair(IconWithColor(EntypoIcon.ADD_USER, TPColor.COLOR_BLUE), stringResource(R.string.notification_followed, user.displayNameOrAcct))
        Notification.Type.Reblog -> Pair(IconWithColor(EntypoIcon.RETWEET, TPColor.COLOR_BLUE), stringResource(R.string.notification_reblogged, user.displayNameOrAcct))
        Notification.Type.Favourite -> Pair(IconWithColor(EntypoIcon.STAR, TPColor.COLOR_ORANGE), stringResource(R.string.notification_favourited, user.displayNameOrAcct))
        // The poll-ended text is the only reason string that does not include the user's name.
        Notification.Type.Poll -> Pair(TPIcons.polls, stringResource(R.string.notification_poll_ended))
        Notification.Type.StatusReference -> Pair(TPIcons.reference, stringResource(R.string.notification_referenced, user.displayNameOrAcct))
        // Status and Update have no dedicated string and show the enum constant's name as the
        // text.
        Notification.Type.Status -> Pair(TPIcons.unknownIcon, notification.type.name)
        Notification.Type.FollowRequest -> Pair(TPIcons.followRequest, stringResource(R.string.notification_follow_requested, user.displayNameOrAcct))
        Notification.Type.Update -> Pair(TPIcons.unknownIcon, notification.type.name)
        Notification.Type.AdminSignup,
        Notification.Type.AdminReport,
        Notification.Type.Unknown -> {
            // These types show the raw type value from the notification instead of the enum name,
            // so an unrecognized server type is still displayed.
            Pair(TPIcons.unknownIcon, notification.typeValue)
        }
    }
}

/**
 * Preview that renders one row for every listed notification type, each under a caption with the
 * type name.
 */
@Preview
@Composable
private fun MstNotificationsFragmentScreenPreview_Items() {
    TPComposeUtil.prepareCommonPreviewConfig()
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        val types = listOf(
            Notification.Type.Mention,
            Notification.Type.EmojiReaction,
            Notification.Type.Follow,
            Notification.Type.Reblog,
            Notification.Type.Favourite,
            Notification.Type.Poll,
            Notification.Type.StatusReference,
            Notification.Type.FollowRequest,
            Notification.Type.Status,
            Notification.Type.Update,
            Notification.Type.AdminSignup,
            Notification.Type.AdminReport,
            Notification.Type.Unknown,
        )
        // Each sample has an account but no status and no emoji reaction. The reaction badge and
        // quote area therefore never appear, and the reaction row shows only the user block.
        types.forEach { type ->
            val notification = Notification(
                "1",
                type.name,
                "2021-01-01T00:00:00.000Z",
                account = Account(
                    id = "1",
                    userName = "user1",
                    acct = "user1",
                    displayName = "User 1",
                    avatar = "https://s3.fedibird.com/accounts/avatars/109/840/802/093/976/825/original/b0b40bdad26adb88.jpg",
                ),
                status = null,
                emojiReaction = null
            )
            Text(text = type.name, modifier = Modifier.padding(4.dp), fontSize = 10.sp)
            // The rows use a default UiState and a listener whose callbacks do nothing, so taps in
            // the preview have no effect.
            RenderNotification(
                notification,
                Theme.currentTheme,
                state = MstNotificationsFragmentViewModel.UiState(isLoading = false),
                listener = object : MstNotificationsFragmentViewModel.ScreenListener{
                    override fun onClickUserIcon(user: Account) {}
                    override fun onClickStatus(status: Status?) {}
                    override fun onStartZooming() {}
                    override fun onZooming(zoomScale: Float) {}
                    override fun onEndZooming() {}
                    override fun onClick(notification: Notification) {}
                    override fun onLongClick(notification: Notification) {}
                    override fun onClickEmojiReaction(notification: Notification) {}
                    override fun onClickPager(listData: MstPagerListData) {}
                    override fun onLongClickPager(listData: MstPagerListData) {}
                },
                fontScale = 1.0f
            )
        }
    }
}

/**
 * Preview of the full screen with the view model's state set to loading through setPreviewData.
 */
@Preview
@Composable
private fun MstNotificationsFragmentScreenPreview_loading() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = MstNotificationsFragmentViewModel()
    model.setPreviewData(MstNotificationsFragmentViewModel.UiState(isLoading = true))
    MstNotificationsFragmentScreen(viewModel = model)
}

/**
 * Preview of the full screen in the non-loading state, using only the UiState defaults apart from
 * isLoading.
 */
@Preview
@Composable
private fun MstNotificationsFragmentScreenPreview_noItems() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = MstNotificationsFragmentViewModel()
    model.setPreviewData(MstNotificationsFragmentViewModel.UiState(isLoading = false))
    MstNotificationsFragmentScreen(viewModel = model)
}
