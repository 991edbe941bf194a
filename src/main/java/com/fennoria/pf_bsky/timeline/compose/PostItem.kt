/*
 * Renders one Bluesky feed post as a timeline row in Compose. PostItem picks the row background
 * from repost, reply and mention state, then wraps everything in a color-label column that carries
 * both the tap modifier and the pinch-zoom modifier. Inside, it shows a reposted-by header when
 * needed, plus a fold line that hides the post body behind AnimatedVisibility. PostContent then
 * lays out, in order: the pinned line, avatar, name and date row, labeler labels, reply target,
 * body, embeds, source app and action buttons. Most callbacks go straight to the ScreenListener or
 * to the on... lambdas passed in. A single interaction source is shared between the row tap and
 * the body text, so both drive the same press indication.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getIndexedAtAsDate
import com.fennoria.core_bsky.toUniversalUser
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalRepostedByLine
import com.fennoria.core_compose.pinch_zooming.pinchZooming
import com.fennoria.core_compose.toColor
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.domain_bsky.isPinned
import com.fennoria.domain_bsky.isRepost
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel.CheckReadRepostResult
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener as ScreenListener
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel.UiState
import com.fennoria.pf_bsky.timeline.CardArea
import com.fennoria.pf_bsky.timeline.getMutualFollowMarkIconAndDescriptionPair
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordWithMediaView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

// 投稿アイテム(1投稿)
@Composable
fun PostItem(
    status: FeedDefsFeedViewPost,
    uiState: UiState,
    view: FeedDefsPostView?,
    isReplyOfNotification: Boolean,
    fontScaleDummy: Int,
    myAccountId: AccountId,
    instanceName: InstanceName,
    hideRepostType: CheckReadRepostResult,
    hideQuotedPost: Boolean,

    listener: ScreenListener,

    onLongClickBody: (Float) -> Unit = {},
    onClickReply: (FeedDefsFeedViewPost) -> Unit = {},
    onLongClickReply: (FeedDefsFeedViewPost) -> Unit = {},
    onClickReplyText: (FeedDefsFeedViewPost) -> Unit = {},
    onClickRt: (FeedDefsFeedViewPost) -> Unit = {},
    onLongClickRt: (FeedDefsFeedViewPost) -> Unit = {},
    onClickRtText: (FeedDefsFeedViewPost) -> Unit = {},
    onClickLike: (FeedDefsFeedViewPost) -> Unit = {},
    onLongClickLike: (FeedDefsFeedViewPost) -> Unit = {},
    onClickLikeText: (FeedDefsFeedViewPost) -> Unit = {},
    onClickQuote: (FeedDefsPostView) -> Unit = {},
    onLongClickQuote: (FeedDefsPostView) -> Unit = {},
    onClickFeed: (BsFeed) -> Unit = {},
    onClickList: (GraphDefsListView) -> Unit = {},
    onLongClickLinkArea: (EmbedExternalViewExternal) -> Unit = {},

    // ピンチズーミング
    onClickBodyHold: () -> Unit = {},
    onZoomingBody: (Float) -> Unit = {},
    onEndZooming: () -> Unit = {},
) {
    // Created once per composition slot and shared by the row's tap modifier, its indication and
    // BodyArea. A press on either the row or the body text therefore shows the same ripple.
    val interactionSource = remember { MutableInteractionSource() }

    val fontScale = FontSize.getComposeFontScale()

    val theme = Theme.currentTheme

    // 背景色
    val bgColor = if (status.isRepost()) {
        // Reposts always get the repost background, before any reply or mention check. So a repost
        // of a post that mentions me is still colored as a repost.
        theme.bgRtColor
    } else {
        // The reply target is taken from view, the parent post, and checked against my account.
        val isReplyToMe = Bsky4JUtil.isReplyToMe(view, myAccountId)    // リプライ宛先に自分が含まれていること
        // True only when the post author's did equals my raw account id; a missing author gives
        // false.
        val isSelfPost = status.post.author?.did == myAccountId.rawValue
        // The first matching branch wins. For example, a reply to me from someone else hits the
        // first branch. My own reply to myself skips it and, unless it is shown from a
        // notification, reaches the mention check, where isSelfPost keeps the normal background.
        when {
            isReplyToMe && !isSelfPost -> theme.bgMentionColor
            isReplyOfNotification -> {
                // 通知で表示しているリプライ先の投稿
                theme.bgMentionColor
            }
            Bsky4JUtil.isMentionToMe(status, myAccountId) -> {
                // メンション
                if (isSelfPost) {
                    // 自分の投稿の場合は背景色を変えない
                    theme.bgColor
                } else {
                    theme.bgMentionColor
                }
            }

            else -> theme.bgColor
        }
    }

    // The author must be present: the assertion throws if it is null. The value feeds the user
    // color and is passed to PostContent for the avatar and name row.
    val author = status.post.author!!

    // ユーザ色
    val userColor = ColorLabel.getUserColor(instanceName, author.did)

    // 色の決定(ベース)
    val baseColor = userColor.or(theme.readTextColor)

    // アバターアイコンサイズ
    val timelineIconSize = TPComposeUtil.rememberActualThumbnailSizeDp()

    // The pinch-zoom setting is read on each composition, and the three zoom callbacks are handed
    // to the modifier unchanged.
    val isPinchZoomEnabled = TPConfig.enablePinchZoom.value
    // Kept as a modifier separate from the tap modifier; ColorLabelColumn receives both as
    // separate arguments.
    val pinchZoomingModifier = Modifier.pinchZooming(isPinchZoomEnabled, onClickBodyHold, onZoomingBody, onEndZooming)

    // A row tap reports a horizontal position to listener.onClickStatus, and a long press goes to
    // onLongClickBody. The icon size is passed along with the shared interaction source.
    val tapModifier = with(TPComposeUtil) {
        Modifier.tapEx(
            timelineIconSize,
            { x -> listener.onClickStatus(status, x) },
            onLongClickBody,
            interactionSource,
        )
    }.indication(interactionSource, LocalIndication.current)

    // Draws the user color label and the background around the whole item. fontScaleDummy is
    // forwarded as is. Row padding is 4dp at the top and end, with none at the start.
    TPComposeUtil.ColorLabelColumn(
        userColor,
        theme,
        bgColor,
        fontScaleDummy,
        pinchZoomingModifier,
        tapModifier.padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 0.dp),
    ) {
        // RTしたユーザ情報の表示
        if (status.isRepost()) {
            // Shown only for reposts; it sits above the fold line, so it stays visible even when
            // the post is folded.
            RepostedByLine(
                fontScale = fontScale,
                iconSize = timelineIconSize,
                post = status,
                did = myAccountId.rawValue,
                theme = theme,
            )
        }

        // 既読折り畳み
        val isFolded = hideRepostType == CheckReadRepostResult.Fold
        // remember without a key keeps the value from the first composition. A later change of
        // hideRepostType for this slot does not reset the folded state.
        val foldedState = remember { mutableStateOf(isFolded) }
        // The fold line gets the mutable state holder itself, not just its value. While the state
        // is true, the AnimatedVisibility below keeps the post content hidden.
        if (isFolded) {
            RepostFoldedLine(foldedState, fontScale, theme, timelineIconSize)
        }

        // 投稿エリア
        AnimatedVisibility(visible = !foldedState.value) {
            Column {
                // The author is passed as basic, and the name color is the user color when set,
                // otherwise the theme's read text color.
                PostContent(
                    post = status,
                    fontScale = fontScale,
                    iconSize = timelineIconSize,
                    theme = theme,
                    instanceName = instanceName,

                    basic = author,
                    color = baseColor,

                    state = uiState,
                    hideQuotedPost = hideQuotedPost,
                    view = view,
                    id = myAccountId,

                    listener = listener,
                    onLongClickBody = onLongClickBody,
                    interactionSource = interactionSource,
                    onLongClickLinkArea = onLongClickLinkArea,
                    onClickQuote = onClickQuote,
                    onLongClickQuote = onLongClickQuote,
                    onClickFeed = onClickFeed,
                    onClickList = onClickList,
                    isReplyOfNotification = isReplyOfNotification,
                    onClickReply = onClickReply,
                    onLongClickReply = onLongClickReply,
                    onClickReplyText = onClickReplyText,
                    onClickRt = onClickRt,
                    onLongClickRt = onLongClickRt,
                    onClickRtText = onClickRtText,
                    onClickLike = onClickLike,
                    onLongClickLike = onLongClickLike,
                    onClickLikeText = onClickLikeText,
                )
            }
        }
    }
}

/**
 * Shows the author's labels, but only those whose source labeler is in uiState.acceptLabelerDids.
 * Each label gets the labeler's avatar, when known, and a localized label name, wrapped across
 * lines by FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LabelerRowArea(
    basic: ActorDefsProfileViewBasic,
    uiState: UiState,
    fontScale: Float,
    theme: Theme,
) {
    // An author with no label list renders nothing.
    val labels = basic.labels ?: return

    // Labels from labelers outside acceptLabelerDids are dropped. If none remain, nothing is
    // drawn, not even the padded row.
    val filterLabels = labels.filter {
        uiState.acceptLabelerDids.contains(it.src)
    }
    if (filterLabels.isEmpty()) {
        return
    }
    FlowRow(
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        filterLabels.forEach { label ->
            Row(
                modifier = Modifier.padding(end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // labeler avatar
                val avatarUrl = uiState.labelerProfileMap[label.src]?.avatar
                // The avatar comes from labelerProfileMap keyed by the label source. Without a
                // profile or avatar, only the name is shown.
                if (avatarUrl != null) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp * fontScale)
                            .clip(CircleShape),
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Crop,
                    )
                }

                // label name
                val labelValue = label.`val`
                if (labelValue != null) {
                    // The detailed labeler view for this source supplies the label definitions
                    // used to find a readable name.
                    val labeler = uiState.serviceDidToLabelerViewDetailedMap[label.src]
                    // The current language is one of the remember keys, so names are looked up
                    // again after a language switch. Otherwise the lookup runs only when the
                    // labeler or label value changes.
                    val currentLang = LocaleConfig.currentLang
                    // 現在の言語の表示名、なければ最初の表示名
                    val labelName = remember(labeler, labelValue, currentLang) {
                        // Finds the definition whose identifier equals the label value, then its
                        // locale for the current language, else its first locale. With language ja
                        // and locales [en, ja], the ja name is used; with only [en], the en name
                        // is used. With no matching definition, the result is null.
                        val labelStrings = labeler
                            ?.policies
                            ?.labelValueDefinitions
                            ?.firstOrNull { it.identifier == labelValue }
                            ?.locales
                            ?.let { locales ->
                                locales.firstOrNull { it.lang == currentLang } ?: locales.firstOrNull()
                            }
                        labelStrings?.name
                    }
                    // Falls back to the raw label value when no localized name was found.
                    Text(
                        text = labelName ?: labelValue,
                        modifier = Modifier
                            .padding(start = 2.dp),
                        textAlign = TextAlign.Start,
                        style = TextStyle(
                            color = theme.dateTextColor.toColor,
                            fontSize = (10 * fontScale).sp,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Lays out one post's content in order: pinned line, then a row with the avatar and a column
 * holding the name, labels, reply target, body, embed and source app. Action buttons come after
 * that row, unless the post is shown as a notification's reply.
 */
@Composable
private fun PostContent(
    post: FeedDefsFeedViewPost,
    fontScale: Float,
    iconSize: Dp,
    theme: Theme,
    instanceName: InstanceName,

    basic: ActorDefsProfileViewBasic,
    color: TPColor,

    state: UiState,
    hideQuotedPost: Boolean,
    view: FeedDefsPostView?,
    id: AccountId,

    listener: ScreenListener,
    onLongClickBody: (Float) -> Unit,
    interactionSource: MutableInteractionSource,
    onLongClickLinkArea: (EmbedExternalViewExternal) -> Unit,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    onClickFeed: (BsFeed) -> Unit,
    onClickList: (GraphDefsListView) -> Unit,
    isReplyOfNotification: Boolean,
    onClickReply: (FeedDefsFeedViewPost) -> Unit,
    onLongClickReply: (FeedDefsFeedViewPost) -> Unit,
    onClickReplyText: (FeedDefsFeedViewPost) -> Unit,
    onClickRt: (FeedDefsFeedViewPost) -> Unit,
    onLongClickRt: (FeedDefsFeedViewPost) -> Unit,
    onClickRtText: (FeedDefsFeedViewPost) -> Unit,
    onClickLike: (FeedDefsFeedViewPost) -> Unit,
    onLongClickLike: (FeedDefsFeedViewPost) -> Unit,
    onClickLikeText: (FeedDefsFeedViewPost) -> Unit,
) {
    // ピン止め
    if (post.isPinned() || post.post.viewer?.pinned == true) {
        // Shown when either the feed item or the viewer state marks the post as pinned.
        PinnedLine(
            fontScale,
            iconSize,
            post,
            theme = theme,
            instanceName = instanceName
        )
    }

    // The avatar sits at the left, and the column beside it fills the rest of the width. Avatar
    // taps go to listener.onClickUserIcon.
    Row(modifier = Modifier.fillMaxWidth()) {
        // アバターアイコン
        UserIconArea(basic, { listener.onClickUserIcon(it) }, iconSize)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
        ) {
            // 表示名・ハンドル
            val thisCreatedAt = (post.post.record as? FeedPost)?.getCreatedAtAsDate()
            // A post is treated as archived when it was indexed more than 86,400,000 ms after its
            // createdAt. For example, indexing 2 days later gives 172,800,000 ms, which counts as
            // archived. A missing date counts as 0: no indexed time makes the difference negative
            // (not archived), while no createdAt with an indexed time gives a large positive value
            // (archived).
            val lastIndexedAt = post.post.getIndexedAtAsDate()
            // 作成日時より1日以上後にインデックスされた投稿はアーカイブ扱いにする
            val isArchived = (lastIndexedAt?.time ?: 0L) - (thisCreatedAt?.time ?: 0L) > 1 * 24 * 3600 * 1000L

            // The dialog always gets both dates, but only the date click below opens it, and that
            // click exists only for archived posts.
            val archivedDialogVisible = remember { mutableStateOf(false) }
            ArchivedDateDialog(archivedDialogVisible, thisCreatedAt, lastIndexedAt)

            // For archived posts the dates are swapped: the name row shows the indexed time as its
            // main date and passes the created time as its second date. Otherwise only the created
            // time is shown, and no second date is given.
            val createdAt = if (isArchived) lastIndexedAt else thisCreatedAt
            val lastIndexedAtForName = if (isArchived) thisCreatedAt else null
            // The follow mark and reply icon settings are fixed here, while the mutual icon
            // follows the user setting. The date is clickable only when onClickedDate is not null.
            NameRowArea(
                basic,
                createdAt,
                lastIndexedAtForName,
                if (isArchived) {
                    {
                        archivedDialogVisible.value = true
                    }
                } else {
                    null
                },
                fontScale = fontScale,
                theme = theme,
                nameColor = color,
                showUserIcon = false,
                showMutualIconMark = TPConfig.showMutualIcon.value,
                showMuted = false,
            )

            // ラベラーのラベル
            LabelerRowArea(
                basic = basic,
                uiState = state,
                fontScale = fontScale,
                theme = theme,
            )

            // リプライ先
            if (view != null) {
                // Shown only when the parent post view is known. The current post is passed as
                // reply, and the parent as view.
                ReplyToArea(
                    reply = post.post,
                    view = view,
                    fontScale = fontScale,
                    theme = theme,
                    id = id,
                )
            }

            // 本文
            val haptic = LocalHapticFeedback.current
            // Text link, hashtag and screen-name clicks go straight to the listener. Body taps
            // report offset.x / size.width. Hashtag long presses first give haptic feedback and
            // then pass both the tag and this post.
            BodyArea(
                post.post.record as? FeedPost,
                post.post.author,
                view,
                id,
                theme,
                fontScale,
                listener::onClickTextLink,
                listener::onLongClickTextLink,
                listener::onClickHashTag,
                { hashtag ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Debug log only; the listener call below does the actual work.
                    MyLog.dd("onLongClickHashtag($hashtag)")
                    listener.onLongClickHashTag(hashtag, post)
                },
                listener::onClickScreenName,
                { offset, size ->
                    MyLog.dd("detectTapGestures(body): onClickBody($offset, $size)")
                    // The x fraction runs from 0 at the left edge to 1 at the right, e.g. a tap at
                    // 270 px in a 540 px body gives 0.5. It uses the same onClickStatus call as
                    // the row tap.
                    listener.onClickStatus(post, offset.x / size.width)
                },
                { offset, size ->
                    MyLog.dd("detectTapGestures(body): onLongClick($offset, $size)")
                    // The long-press position uses the same fraction as the tap.
                    onLongClickBody(offset.x / size.width)
                },
                interactionSource,
            )

            // メディア・引用・リンクカード
            when (val embed = post.post.embed) {
                is EmbedImagesView,
                is EmbedVideoView,
                -> {
                    // Image and video embeds both go to MediaArea with the post's labels. Record
                    // embeds go to QuoteArea, record-with-media embeds draw media first and then
                    // the quote, and external links draw a CardArea. Any other embed type draws
                    // nothing.
                    MediaArea(
                        embed,
                        post.post.labels,
                        theme,
                        fontScale,
                        iconSize,
                        { index -> listener.onClickMedia(post, index) },
                        { index -> listener.onLongClickMedia(post, index) },
                        { listener.onClickVideo(post) },
                        { listener.onLongClickVideo(post) },
                        listener::onClickTextLink,
                        onLongClickLinkArea,
                    )
                }
                is EmbedRecordView -> {
                    // The quoted record is asserted present. hideQuotedPost is forwarded so
                    // QuoteArea decides how the quote is shown.
                    QuoteArea(
                        embed.record!!,
                        hideQuotedPost,
                        fontScale,
                        theme,
                        onClickQuote,
                        onLongClickQuote,
                        onClickFeed,
                        onClickList,
                        listener::onClickTextLink,
                    )
                }
                is EmbedRecordWithMediaView -> {
                    // media
                    MediaArea(
                        embed.media,
                        post.post.labels,
                        theme,
                        fontScale,
                        iconSize,
                        { index -> listener.onClickMedia(post, index) },
                        { index -> listener.onLongClickMedia(post, index) },
                        { listener.onClickVideo(post) },
                        { listener.onLongClickVideo(post) },
                        listener::onClickTextLink,
                        onLongClickLinkArea,
                    )
                    // quote
                    QuoteArea(
                        embed.record!!.record!!,
                        hideQuotedPost,
                        fontScale,
                        theme,
                        onClickQuote,
                        onLongClickQuote,
                        onClickFeed,
                        onClickList,
                        listener::onClickTextLink,
                    )
                }
                is EmbedExternalView -> CardArea(embed, fontScale, theme, listener::onClickTextLink, onLongClickLinkArea)
                else -> Unit
            }

            // via is read only from FeedPost records; other record types give null.
            val via = (post.post.record as? FeedPost)?.via
            if (TPConfig.showSourceApp.value && via != null) {
                // Drawn only when the user setting is on and the record names a source app.
                SourceAppArea(via, fontScale, theme)
            }
        }
    }

    // Skipped for a reply shown inside a notification, which also gets the mention background in
    // PostItem. Otherwise it gets all reply, repost and like callbacks plus my raw account id.
    if (!isReplyOfNotification) {
        ActionButtonWithThreadgateIconArea(
            post,
            id.rawValue,
            fontScale,
            theme,
            onClickReply,
            onLongClickReply,
            onClickReplyText,
            onClickRt,
            onLongClickRt,
            onClickRtText,
            onClickLike,
            onLongClickLike,
            onClickLikeText,
            iconSize,
        )
    }
}

// リプライ先
@Composable
private fun ReplyToArea(
    reply: FeedDefsPostView,
    view: FeedDefsPostView,
    fontScale: Float,
    theme: Theme,
    id: AccountId,
) {
    // The name shown is the parent post's author, not the replier.
    val author = view.author

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The leading reply icon scales with the font scale, like the other sizes in this row.
        TPComposeUtil.ImageByIconWithColor(
            TPIcons.bsReply,
            "Reply",
            Modifier.size(18.dp * fontScale),
        )

        Text(
            text = "Reply to ",
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = (12 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )

        // The mutual-follow mark is drawn only when the setting is on and the helper returns an
        // icon and description for this author; a null pair draws nothing.
        if (TPConfig.showMutualIcon.value) {
            getMutualFollowMarkIconAndDescriptionPair(author)?.let { (icon, description) ->
                TPComposeUtil.ImageByIconWithColor(
                    icon,
                    description,
                    Modifier
                        .size(12.dp * fontScale)
                        .padding(2.dp),
                )
            }
        }

        // weight(1f) gives the name all remaining width in the row after the icons and the prefix
        // text.
        Text(
            text = author?.getDisplayNameOrHandle().toString(),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = (12 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }

    // Extra diagnostics are shown only in debug mode. toMe means the parent is mine, toOwner means
    // the replier is replying to themselves, and fromMe means the reply is mine.
    if (TkConfig.debugMode) {
        // Compared by did against my raw account id, like the background checks in PostItem.
        val toMe = view.author?.did == id.rawValue
        val toOwner = view.author?.did == reply.author?.did
        val fromMe = reply.author?.did == id.rawValue
        val likeCount = reply.likeCount
        // Following is reported as YES whenever the viewer's following value is present, not from
        // its content.
        val following = author?.viewer?.following

        // The like count comes from the reply, not from the parent post.
        val debugText = "いいね数=$likeCount" +
                ", フォロー=${if (following != null) "YES" else "NO"}" +
                ", toMe=${if (toMe) "YES" else "NO"}" +
                ", fromMe=${if (fromMe) "YES" else "NO"}" +
                ", toOwner=${if (toOwner) "YES" else "NO"}"
        // Indented by the reply icon width, so it lines up under the "Reply to" text.
        Text(
            text = debugText,
            modifier = Modifier.padding(start = 18.dp * fontScale),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.dateTextColor.toColor,
                fontSize = (10 * fontScale).sp,
                fontFamily = TPComposeFontProvider.myFontFamily,
            ),
        )
    }
}

/**
 * Draws the reposted-by header from the feed item's repost reason. If the reason is not a repost,
 * or has no reposter, nothing is drawn.
 */
@Composable
private fun RepostedByLine(
    fontScale: Float,
    iconSize: Dp,
    post: FeedDefsFeedViewPost,
    did: String,
    theme: Theme,
) {
    // The reposter becomes the header user, and the count is the post's repost count, or 0 when
    // absent.
    post.reason?.asReasonRepost?.by?.let { author ->
        UniversalRepostedByLine(
            scale = fontScale,
            theme = theme,
            authorIndentPadding = iconSize,
            repostCount = post.post.repostCount ?: 0,
            repostedBy = author.toUniversalUser(),
            isMyAccount = did == post.post.author?.did,
            repostedByPrefix = "Reposted by ",
        )
    }
}

@Composable
private fun SourceAppArea(via: String, fontScale: Float, theme: Theme) {
    // The app name from the record is formatted into the source_from string resource.
    val source = stringResource(PublicResourceR.string.source_from, via)

    // Uses the same small date color and 10sp base size as the label names.
    Text(
        text = source,
        modifier = Modifier
            .padding(top = 1.dp),
        textAlign = TextAlign.Start,
        style = TextStyle(
            color = theme.dateTextColor.toColor,
            fontSize = (10 * fontScale).sp,
            fontFamily = TPComposeFontProvider.myFontFamily,
        ),
    )
}

/**
 * A preview with a minimal text-only post and a listener that does nothing.
 */
@Preview(showBackground = true)
@Composable
private fun PostItemPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    // The sample has no reason, embed or labels, so the preview shows no repost header, no embed
    // and no labeler row.
    val status = FeedDefsFeedViewPost().apply {
        post = FeedDefsPostView().apply {
            uri = "hoge"
            cid = "hoge"
            author = ActorDefsProfileViewBasic().apply {
                did = "hoge"
                displayName = "やまだたろう"
                handle = "sample-user.example"
            }
            record = FeedPost().apply {
                text = "なにかの投稿"
                // A fixed createdAt with no indexed time makes the archived difference negative,
                // so the date is shown normally.
                createdAt = "2023-11-29T05:44:13.000000Z"
            }
        }
    }
    // Show keeps the content unfolded, and a null view hides the reply area.
    PostItem(
        status,
        uiState = UiState(),
        view = null,
        isReplyOfNotification = false,
        fontScaleDummy = 0,
        myAccountId = AccountId(""),
        instanceName = InstanceName.bsky_social,
        hideRepostType = CheckReadRepostResult.Show,
        hideQuotedPost = false,
        listener = object : ScreenListener {
            // Every listener method is a no-op, so taps in the preview do nothing.
            override fun onSearchTextChanged(query: String) {
            }

            override fun onClickSearchButton(query: String) {
            }

            override fun onClickSimpleLabel(listData: SimpleLabelListData) {
            }

            override fun onClickUserIcon(author: ActorDefsProfileViewBasic) {
            }

            override fun onClickScreenName(did: String) = Unit

            override fun onLongClickUserItem(user: ActorDefsProfileView) {
            }

            override fun onClickUserItem(user: ActorDefsProfileView) {
            }

            override fun onClickUserSearchMoreButton() {
            }

            override fun onStartZooming() {
            }

            override fun onZooming(value: Float) {
            }

            override fun onEndZooming() {
            }

            override fun onClickStatus(status: FeedDefsFeedViewPost, x: Float) {
            }

            override fun onLongClickStatus(status: FeedDefsFeedViewPost, x: Float) {
            }

            override fun onClickQuote(post: FeedDefsPostView) {
            }

            override fun onLongClickQuote(post: FeedDefsPostView) {
            }

            override fun onClickFeed(feed: BsFeed) {
            }

            override fun onClickFeedPinned(feed: BsFeed) {
            }

            override fun onClickList(list: GraphDefsListView) {
            }

            override fun onClickTextLink(url: String) {
            }

            override fun onLongClickTextLink(url: String) {
            }

            override fun onLongClickLinkArea(external: EmbedExternalViewExternal) {
            }

            override fun onClickLikeButton(item: FeedDefsFeedViewPost) {
            }

            override fun onLongClickLikeButton(item: FeedDefsFeedViewPost) {
            }

            override fun onClickReplyButton(status: FeedDefsFeedViewPost) {
            }

            override fun onLongClickReplyButton(status: FeedDefsFeedViewPost) {
            }

            override fun onClickRepostButton(item: FeedDefsFeedViewPost) {
            }

            override fun onLongClickRepostButton(item: FeedDefsFeedViewPost) {
            }

            override fun onClickHashTag(tag: String) {
            }

            override fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost) {
            }

            override fun onClickMedia(status: FeedDefsFeedViewPost, position: Int) {
            }

            override fun onLongClickMedia(status: FeedDefsFeedViewPost, position: Int) {
            }

            override fun onClickVideo(status: FeedDefsFeedViewPost) {
            }

            override fun onLongClickVideo(status: FeedDefsFeedViewPost) {
            }

            override fun onClickPager(pagerListData: BsPagerListData) {
            }

            override fun onLongClickPager(pagerListData: BsPagerListData) {
            }

            override fun onClickNotification(item: NotificationListNotificationsNotification) {
            }

            override fun onLongClickNotification(item: NotificationListNotificationsNotification) {
            }
        }
    )
}
