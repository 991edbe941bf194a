/*
 * Renders one Bluesky timeline post as a Compose layout, taking its data from a
 * FeedDefsFeedViewPost plus the author, reply target and theme passed in by the caller. The layout
 * is emitted top to bottom: an optional pinned line, then a row with the author icon beside a
 * column holding the name and date, labeler, reply target, body, embed and source app, then the
 * action buttons unless hidden. Clicks leave through the lambda parameters or through listener
 * methods, which receive the post and, for images, an index. The only local state is a remembered
 * flag that opens the timestamp dialog.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.createdAtAsDate
import com.fennoria.core_bsky.indexedAtAsDate
import com.fennoria.domain.AccountId
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.domain_bsky.isPinned
import com.fennoria.shared_core.TPConfig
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

/**
 * Lays out a single post; the caller supplies author and replyTo separately rather than reading
 * them from post, and hideActions removes the whole action bar.
 */
@androidx.compose.runtime.Composable
private fun PostContent(
    post: FeedDefsFeedViewPost,
    contentPadding: Dp,
    iconSize: Dp,
    theme: Theme,
    name: InstanceName,
    author: ActorDefsProfileViewBasic,
    onClickActor: (ActorDefsProfileViewBasic) -> Unit,
    color: TPColor,
    uiState: BsTimelineFragmentViewModel.UiState,
    replyTo: FeedDefsPostView?,
    accountId: AccountId,
    listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener,
    onClickText: (String) -> Unit,
    onLongClickText: (String) -> Unit,
    onClickMention: (String) -> Unit,
    onClickImageMediaWidthChanged: (Float) -> Unit,
    onClickImageMediaHeightChanged: (Float) -> Unit,
    providedMultiLinkTextFormatter: B.l_2,
    onClickCard: (EmbedExternalViewExternal) -> Unit,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    onClickFeed: (BsFeed) -> Unit,
    onClickList: (GraphDefsListView) -> Unit,
    hideActions: Boolean,
    onReply: (FeedDefsFeedViewPost) -> Unit,
    onRepost: (FeedDefsFeedViewPost) -> Unit,
    onLike: (FeedDefsFeedViewPost) -> Unit,
    onShare: (FeedDefsFeedViewPost) -> Unit,
    onBookmark: (FeedDefsFeedViewPost) -> Unit,
    onMenu: (FeedDefsFeedViewPost) -> Unit,
    onThreadgate: (FeedDefsFeedViewPost) -> Unit,
    onQuote: (FeedDefsFeedViewPost) -> Unit,
    onMute: (FeedDefsFeedViewPost) -> Unit,
) {
    // PinnedLine appears when isPinned() is true or, failing that, when the viewer's pinned flag
    // is true. A null viewer, a null pinned value or false shows nothing, so at most one
    // PinnedLine is drawn.
    if (!post.isPinned()) {
        post.post.viewer?.pinned?.let { pinned ->
            if (pinned) {
                PinnedLine(
                    contentPadding = contentPadding,
                    iconSize = iconSize,
                    post = post,
                    theme = theme,
                    name = name,
                )
            }
        }
    } else {
        PinnedLine(
            contentPadding = contentPadding,
            iconSize = iconSize,
            post = post,
            theme = theme,
            name = name,
        )
    }
    // The icon sits at the left of the row and the column fills the remaining width with 4.dp
    // padding.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
    ) {
        // icon
        UserIconArea(
            author = author,
            onClickActor = onClickActor,
            iconSize = iconSize,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
        ) {
            // The creation date is read only when the record is a FeedPost; any other record type
            // leaves it null.
            val detailsDate = (post.post.record as? FeedPost)?.createdAtAsDate
            // In the gap test below, a missing date counts as 0 ms. For example, indexed at
            // 200,000,000 ms and created at 100,000,000 ms gives 100,000,000 > 86,400,000, so the
            // two are far apart. A missing indexed date makes the difference zero or negative, so
            // it is never far apart. Only indexing later than creation can pass the test.
            val indexedDate = post.post.indexedAtAsDate
            // more than one day between creation and indexing
            val isFarApart = (indexedDate?.time ?: 0L) - (detailsDate?.time ?: 0L) > 24 * 60 * 60 * 1000

            // remember keeps the flag across recompositions of this post. Clicking the side date
            // sets it and dismissing the dialog clears it.
            var showTimestampDialog by remember { mutableStateOf(false) }
            if (showTimestampDialog) {
                // The dialog shows both raw dates, either of which may be null.
                ArchivedDateDialog(
                    theme = theme,
                    contentPadding = contentPadding,
                    createdAt = detailsDate,
                    indexedAt = indexedDate,
                    onDismiss = { showTimestampDialog = false },
                )
            }
            // When the dates are far apart, the indexed date is shown as the main date and the
            // creation date becomes a clickable side date that opens the dialog. Otherwise only
            // the creation date is shown, with no side date and no click handler.
            val primaryDate = if (isFarApart) indexedDate else detailsDate
            val secondaryDate = if (isFarApart) detailsDate else null
            val onSecondaryDateClick = if (isFarApart) { { showTimestampDialog = true } } else null
            // contentPadding is passed as the icon size for the name row, and the mutual icon
            // setting is read from TPConfig each time this composes.
            NameRowArea(
                author = author,
                mainDate = primaryDate,
                sideDate = secondaryDate,
                onSideDateClick = onSecondaryDateClick,
                iconSize = contentPadding,
                theme = theme,
                color = color,
                showClientInfo = false,
                showMutualIcon = TPConfig.showMutualIcon.value,
                initiallyExpanded = false,
            )
            // Labeler
            LabelerRowArea(
                basic = author,
                uiState = uiState,
                fontScale = FontSize.composeFontScale,
                theme = theme,
            )
            // The reply-to block is drawn only for a non-null replyTo and shows it against this
            // post's own view.
            replyTo?.also {
                ReplyToArea(
                    post = post.post,
                    view = it,
                    iconSize = contentPadding,
                    theme = theme,
                    accountId = accountId,
                )
            }
            // 本文
            val record = post.post.record as? FeedPost
            // The image-size callbacks drop their first argument and pass on only the width or
            // height of the size, converted to Float. Text-link clicks and long clicks go straight
            // to the listener.
            BodyArea(
                rsv = record,
                author = post.post.author,
                replyTo = replyTo,
                accountId = accountId,
                theme = theme,
                iconSize = contentPadding,
                onClickTextLink = listener::onClickTextLink,
                onClickLongTextLink = listener::onLongClickTextLink,
                onClickText = onClickText,
                onLongClickText = onLongClickText,
                onClickMention = onClickMention,
                onClickImageMediaWidthChanged = { _, size -> onClickImageMediaWidthChanged(size.width.toFloat()) },
                onClickImageMediaHeightChanged = { _, size -> onClickImageMediaHeightChanged(size.height.toFloat()) },
                providedMultiLinkTextFormatter = providedMultiLinkTextFormatter,
            )
            // 画像部
            when (val embed = post.post.embed) {
                is EmbedImagesView, is EmbedVideoView -> {
                    // The post's own labels are handed to MediaArea along with the embed.
                    val labels = post.post.labels
                    // Images and videos share this path. Each image click or long click reaches
                    // the listener with the whole post and the tapped index, while alt and blur
                    // clicks carry only the post.
                    MediaArea(
                        embed = embed,
                        labels = labels,
                        theme = theme,
                        contentPadding = contentPadding,
                        iconSize = iconSize,
                        onClickImage = { index -> listener.onClickImage(post, index) },
                        onLongClickImage = { index -> listener.onLongClickImage(post, index) },
                        onClickAlt = { listener.onClickImageAlt(post) },
                        onClickBlur = { listener.onClickImageBlur(post) },
                        onClickLink = listener::onClickTextLink,
                        onClickCard = onClickCard,
                    )
                }
                is EmbedRecordView -> {
                    // A plain quote embed passes its inner record to QuoteArea, which routes
                    // clicks to quote, feed, list or link handlers.
                    QuoteArea(
                        record = embed.record!!,
                        iconSize = contentPadding,
                        theme = theme,
                        onClickQuote = onClickQuote,
                        onLongClickQuote = onLongClickQuote,
                        onClickFeed = onClickFeed,
                        onClickList = onClickList,
                        onClickLink = listener::onClickTextLink,
                    )
                }
                is EmbedRecordWithMediaView -> {
                    // For media plus a quote, the media is drawn first, so it appears above the
                    // quoted post in the column.
                    MediaArea(
                        embed = embed.media,
                        labels = post.post.labels,
                        theme = theme,
                        contentPadding = contentPadding,
                        iconSize = iconSize,
                        onClickImage = { index -> listener.onClickImage(post, index) },
                        onLongClickImage = { index -> listener.onLongClickImage(post, index) },
                        onClickAlt = { listener.onClickImageAlt(post) },
                        onClickBlur = { listener.onClickImageBlur(post) },
                        onClickLink = listener::onClickTextLink,
                        onClickCard = onClickCard,
                    )
                    // Here the quoted record is nested one level deeper, as record.record, than in
                    // the plain quote case.
                    QuoteArea(
                        record = embed.record!!.record!!,
                        iconSize = contentPadding,
                        theme = theme,
                        onClickQuote = onClickQuote,
                        onLongClickQuote = onLongClickQuote,
                        onClickFeed = onClickFeed,
                        onClickList = onClickList,
                        onClickLink = listener::onClickTextLink,
                    )
                }
                is EmbedExternalView -> {
                    // An external link embed becomes a card whose click goes to onClickCard; links
                    // inside it go to the listener.
                    CardArea(
                        view = embed,
                        iconSize = contentPadding,
                        theme = theme,
                        onClickLink = listener::onClickTextLink,
                        onClickCard = onClickCard,
                    )
                }
                else -> {
                    // do nothing
                }
            }
            // The source-app identifier comes from the record's via field, which is present only
            // when the record is a FeedPost.
            val providerId = (post.post.record as? FeedPost)?.via
            // Both the global showSourceApp setting and a non-null via are required before the
            // source app line is drawn.
            if (TPConfig.showSourceApp.value && providerId != null) {
                SourceAppArea(
                    via = providerId,
                    iconSize = contentPadding,
                    theme = theme,
                )
            }
        }
    }
    // The action bar is drawn below the icon row, outside it, so it spans the full width. It takes
    // the raw account id string, its iconSize receives contentPadding and its contentPadding
    // receives iconSize. Each action lambda is forwarded unchanged.
    if (!hideActions) {
        ActionButtonWithThreadgateIconArea(
            post = post,
            accountId = accountId.rawValue,
            iconSize = contentPadding,
            theme = theme,
            onReply = onReply,
            onRepost = onRepost,
            onLike = onLike,
            onShare = onShare,
            onBookmark = onBookmark,
            onMenu = onMenu,
            onThreadgate = onThreadgate,
            onQuote = onQuote,
            onMute = onMute,
            contentPadding = iconSize,
        )
    }
}
