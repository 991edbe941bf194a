/*
 * Renders one Bluesky timeline post as a Compose list item. It picks a background color from the
 * post's repost, reply and mention status, and takes the name color from the author's color label.
 * Inside a color-labelled column it stacks an optional reposted-by line, an optional fold line,
 * the icon and body, and the footer action row. Every callback arrives as a lambda and is passed
 * unchanged to the child composables. A single remembered interaction source links the body tap
 * handler and the press indication, and the fold state lives only inside this item.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.pinch_zooming.pinchZooming
import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.domain_bsky.isRepost
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * Draws one timeline post and wires its callbacks.
 */
@Composable
private fun PostItem(
    post: FeedDefsFeedViewPost,
    uiState: BsTimelineFragmentViewModel.UiState,
    parent: FeedDefsPostView?,
    isReplyOfNotification: Boolean,
    position: Int,
    myAccountId: AccountId,
    instanceName: InstanceName,
    hideRepostType: BsTimelineFragmentViewModel.CheckReadRepostResult,
    listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener,
    onLongClickLinkArea: (EmbedExternalViewExternal) -> Unit = {},
    onClickHashtag: (String) -> Unit = {},
    onLongClickHashtag: (String) -> Unit = {},
    onClickScreenName: (String) -> Unit = {},
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit = {},
    onClickBody: (Float) -> Unit = {},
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
    onClickPost: () -> Unit = {},
    onLongClickPost: (Float) -> Unit = {},
    onLongClickPostDefault: () -> Unit = {},
) {
    // Remembered so the same source survives recomposition; it is shared by tapEx, the indication
    // modifier and iconAndBody, so presses in any of them drive the same indication.
    val interactionSource = remember { MutableInteractionSource() }
    val composeFontScale = FontSize.composeFontScale
    val theme = Theme.getCurrentTheme()

    // Background color: repost > reply to me or notification reply > mention to me > normal
    // (replies and mentions written by myself keep the normal color)
    val backgroundColor = run {
        // The repost check runs first, so a repost of a reply or mention addressed to me still
        // gets bgRtColor.
        if (post.isRepost()) {
            theme.bgRtColor
        } else {
            val isReplyToMe = Bsky4JUtil.isReplyToMe(parent, myAccountId)
            if (isReplyToMe && post.post.author?.did != myAccountId.rawValue) {
                theme.bgMentionColor
            } else if (isReplyOfNotification) {
                theme.bgMentionColor
            } else if (Bsky4JUtil.isMentionToMe(post, myAccountId)) {
                if (post.post.author?.did != myAccountId.rawValue) {
                    theme.bgMentionColor
                } else {
                    theme.bgColor
                }
            } else {
                theme.bgColor
            }
        }
    }

    // Get user-specific color
    val author = post.post.author
    // The label is looked up by instance name plus author DID; the author is dereferenced with !!
    // here, unlike the safe-call comparisons above.
    val userColor = ColorLabel.getUserColor(instanceName, author!!.did)

    // Name color: user configured color or default readTextColor
    val nameColor = userColor.or(theme.readTextColor)

    // Computed once and handed to tapEx, the reposted-by line, the fold line and the body, so all
    // of them use the same icon size.
    val actualIconSize = TPComposeUtil.rememberActualThumbnailSizeDp()

    // The first modifier wraps the whole item in pinchZooming, gated by the enablePinchZoom
    // setting and given the post-level click callbacks. The second applies tapEx, then indication,
    // then padding; because padding comes last, the 4dp inset stays inside the tappable,
    // highlighted area.
    TPComposeUtil.ColorLabelColumn(
        userColor,
        theme,
        backgroundColor,
        position,
        Modifier
            .pinchZooming(
                TPConfig.enablePinchZoom.value,
                onClickPost,
                onLongClickPost,
                onLongClickPostDefault,
            ),
        with(TPComposeUtil) {
            // tapEx is a member extension of TPComposeUtil, so it is only reachable inside this
            // with block.
            Modifier.tapEx(actualIconSize, onClickBody, onLongClickBody, interactionSource)
        }
            .indication(interactionSource, LocalIndication.current)
            .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 0.dp),
    )
    {
        // repostedByLine
        if (post.isRepost()) {
            // Shown only for reposts, above the fold line and body, and always visible because it
            // sits outside the AnimatedVisibility.
            RepostedByLine(
                composeFontScale,
                actualIconSize,
                post,
                myAccountId.rawValue,
                theme,
            )
        }
        // repost fold
        val isFolded = hideRepostType == BsTimelineFragmentViewModel.CheckReadRepostResult.Fold
        // Not keyed, so the state takes isFolded only on first composition. RepostFoldedLine
        // receives the MutableState itself, and items that are not folded start expanded and get
        // no fold line.
        val isRepostFolded = remember { mutableStateOf(isFolded) }
        if (isFolded) {
            RepostFoldedLine(
                isRepostFolded,
                composeFontScale,
                theme,
                actualIconSize
            )
        }
        // statusBody
        AnimatedVisibility(visible = !isRepostFolded.value) {
            // The body and footer sit in one Column so the fold animation shows or hides them
            // together.
            Column {
                iconAndBody(
                    post, composeFontScale, actualIconSize, theme, instanceName, author, onClickUserIcon,
                    nameColor, uiState, parent, myAccountId, listener, onClickHashtag, onLongClickHashtag,
                    onClickScreenName, onClickBody, onLongClickBody, interactionSource, onLongClickLinkArea,
                    onClickQuote, onLongClickQuote, onClickFeed, onClickList,
                )
                // statusFooterLine
                statusFooterLine(
                    post, isReplyOfNotification,
                    onClickReply, onLongClickReply, onClickReplyText,
                    onClickRt, onLongClickRt, onClickRtText,
                    onClickLike, onLongClickLike, onClickLikeText,
                )
            }
        }
    }
}
