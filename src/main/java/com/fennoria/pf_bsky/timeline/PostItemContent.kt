/*
 * Bundles everything needed to draw one timeline post and renders it when invoked. The fields hold
 * the feed entry, its author and parent post, display settings such as font scale, icon size,
 * theme and name color, the UI state, the account id, and a callback for every tap and long press.
 * Invoking it inside an AnimatedVisibility scope wraps a single PostContent call in a Column and
 * forwards every field to it unchanged, so the post's own layout and behaviour live in
 * PostContent. The fields are read-only and fixed at construction, so showing different data or
 * handlers takes a new instance.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

// Content shown inside the post item's AnimatedVisibility
internal class PostItemContent(
    private val status: FeedDefsFeedViewPost,
    private val fontScale: Float,
    private val iconSize: Dp,
    private val theme: Theme,
    private val instanceName: InstanceName,
    private val author: ActorDefsProfileViewBasic,
    private val onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    private val nameColor: TPColor?,
    private val uiState: BsTimelineFragmentViewModel.UiState,
    private val parent: FeedDefsPostView,
    private val myAccountId: AccountId,
    private val listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener,
    private val onClickHashtag: (String) -> Unit,
    private val onLongClickHashtag: (String) -> Unit,
    private val onClickScreenName: (String) -> Unit,
    private val onClickBody: (Float) -> Unit,
    private val onLongClickBody: (Float) -> Unit,
    private val interactionSource: MutableInteractionSource,
    private val onLongClickLinkArea: (EmbedExternalViewExternal) -> Unit,
    private val onClickQuote: (FeedDefsPostView) -> Unit,
    private val onLongClickQuote: (FeedDefsPostView) -> Unit,
    private val onClickFeed: (BsFeed) -> Unit,
    private val onClickList: (GraphDefsListView) -> Unit,
    private val isReplyOfNotification: Boolean,
    private val onClickReply: (FeedDefsFeedViewPost) -> Unit,
    private val onLongClickReply: (FeedDefsFeedViewPost) -> Unit,
    private val onClickReplyText: (FeedDefsFeedViewPost) -> Unit,
    private val onClickRt: (FeedDefsFeedViewPost) -> Unit,
    private val onLongClickRt: (FeedDefsFeedViewPost) -> Unit,
    private val onClickRtText: (FeedDefsFeedViewPost) -> Unit,
    private val onClickLike: (FeedDefsFeedViewPost) -> Unit,
    private val onLongClickLike: (FeedDefsFeedViewPost) -> Unit,
    private val onClickLikeText: (FeedDefsFeedViewPost) -> Unit,
) {
    // The invoke operator lets a caller render the content by calling the instance itself with the
    // scope, as content(scope).
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Only the bottom gets padding, 4dp, which leaves space under the post while the other
        // three sides stay flush.
        Column(
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 4.dp)
        ) {
            // Arguments go by position, so their order must match PostContent's parameter list
            // exactly. Several neighbours share a type: onClickReply, onLongClickReply and
            // onClickReplyText are all (FeedDefsFeedViewPost) -> Unit, so swapping them would
            // still compile but attach a handler to the wrong gesture.
            PostContent(
                status,
                fontScale,
                iconSize,
                theme,
                instanceName,
                author,
                onClickUserIcon,
                nameColor,
                uiState,
                parent,
                myAccountId,
                listener,
                onClickHashtag,
                onLongClickHashtag,
                onClickScreenName,
                onClickBody,
                onLongClickBody,
                interactionSource,
                onLongClickLinkArea,
                onClickQuote,
                onLongClickQuote,
                onClickFeed,
                onClickList,
                isReplyOfNotification,
                onClickReply,
                onLongClickReply,
                onClickReplyText,
                onClickRt,
                onLongClickRt,
                onClickRtText,
                onClickLike,
                onLongClickLike,
                onClickLikeText,
            )
        }
    }
}
