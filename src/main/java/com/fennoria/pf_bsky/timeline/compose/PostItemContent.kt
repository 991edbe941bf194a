/*
 * Holds every value and callback one timeline post row needs, and when invoked inside an
 * AnimatedVisibility content scope it lays the post out as a single top-aligned, start-aligned
 * column that passes everything on unchanged to PostContent. The constructor captures the post,
 * its author and optional parent, theme, font scale, icon size, account context, and the click and
 * long-click handlers for body, links, quotes, feeds, lists, reply, repost and like. invoke adds
 * only a 4dp bottom gap around that content. Nothing is kept or changed here, so the row shows
 * exactly what was passed at construction until a new instance is built.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_bsky.timeline.BsTimelineViewModel
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * Every argument is stored as a private read-only field so the composable body can be handed
 * around as an object; the call below passes them positionally, so adding or reordering a
 * parameter here means keeping PostContent's parameter order at the call site.
 */
class PostItemContent(
    private val status: FeedDefsFeedViewPost,
    private val fontScale: Float,
    private val iconSize: Dp,
    private val theme: Theme,
    private val instanceName: InstanceName,
    private val author: ActorDefsProfileViewBasic,
    private val nameColor: TPColor,
    private val uiState: BsTimelineViewModel.UiState,
    private val hideQuotedPost: Boolean,
    private val parent: FeedDefsPostView?,
    private val myAccountId: AccountId?,
    private val listener: BsTimelineViewModel.ScreenListener,
    private val onLongClickBody: (offset: Float) -> Unit,
    private val interactionSource: MutableInteractionSource,
    private val onLongClickLinkArea: (embedExternalViewExternal: EmbedExternalViewExternal) -> Unit,
    private val onClickQuote: (quote: FeedDefsPostView) -> Unit,
    private val onLongClickQuote: (quote: FeedDefsPostView) -> Unit,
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
    // As an operator extension on AnimatedVisibilityScope, an instance can be called directly as
    // content inside an AnimatedVisibility block; the body never uses the scope receiver.
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Only the bottom padding is non-zero, so consecutive rows are separated by 4dp while the
        // post content stays flush with the start, top and end edges.
        Column(
            modifier = Modifier.padding(
                start = 0.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = 4.dp
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Arguments go through in constructor order, so any change to PostContent's signature
            // must be mirrored both here and in the constructor.
            PostContent(
                status,
                fontScale,
                iconSize,
                theme,
                instanceName,
                author,
                nameColor,
                uiState,
                hideQuotedPost,
                parent,
                myAccountId,
                listener,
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
