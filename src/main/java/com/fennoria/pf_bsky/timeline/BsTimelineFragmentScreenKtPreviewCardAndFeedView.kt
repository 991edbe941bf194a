/*
 * Renders Bluesky timeline pieces in Compose: a design-time preview that feeds a hand-built post
 * into PostItem, a link-card area and a feed-generator row. The preview builds a FeedDefsPostView
 * with an author and a FeedPost record, wraps it in a FeedDefsFeedViewPost, and passes it along
 * with default UI state and a listener whose callbacks do nothing. CardArea unwraps an external
 * embed, converts it with toUniversalCard and hands it to UniversalCardArea. FeedView builds
 * styled multi-line text from a feed's name, creator and like count, and passes taps to an
 * optional callback.
 */
@file:JvmName("BsTimelineFragmentScreenKt")

package com.fennoria.pf_bsky.timeline

import B.l_2
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.toUniversalCard
import com.fennoria.core_compose.MyClickableText
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.UniversalCardArea
import com.fennoria.core_compose.toColor
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * Being private and not called anywhere in this file, this function is used only by the IDE
 * preview, which draws it with a background.
 */
@Composable
@Preview(showBackground = true)
private fun ComposeListItemViewPreview() {
    // This is called first so the common preview configuration is in place before PostItem is
    // composed.
    TPComposeUtil.prepareCommonPreviewConfig()

    // Create a mock post
    val fvp = FeedDefsFeedViewPost()
    // The uri, cid and author did all get the same placeholder text; only the display name,
    // handle, post text and timestamp differ.
    val pv = FeedDefsPostView()
    pv.uri = "hoge"
    pv.cid = "hoge"
    val author = ActorDefsProfileViewBasic()
    author.did = "hoge"
    author.displayName = "やまだたろう"
    author.handle = "user.example"
    pv.author = author
    val record = FeedPost()
    record.text = "なにかの投稿"
    // createdAt is an ISO-8601 UTC timestamp string with six fractional-second digits.
    record.createdAt = "2023-11-29T05:44:13.000000Z"
    pv.record = record
    // The post view has to be attached to the wrapper, because PostItem takes the
    // FeedDefsFeedViewPost rather than the post view itself.
    fvp.post = pv

    // The other arguments are defaults: a fresh UiState, no status list, card colors off, zoom
    // value 0, an empty account id, the bsky_social instance, and the repost check set to Show.
    PostItem(
        postItem = fvp,
        uiState = BsTimelineFragmentViewModel.UiState(),
        statusList = null,
        showCardColors = false,
        zoomedValue = 0,
        accountId = AccountId(""),
        instanceName = InstanceName.bsky_social,
        checkReadRepostResult = BsTimelineFragmentViewModel.CheckReadRepostResult.Show,
        listener = object : BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener {
            // Every listener callback has an empty body, so clicks, long clicks, zooming and
            // search actions do nothing in the preview.
            override fun onClickNotification(item: NotificationListNotificationsNotification) {
            }

            override fun onLongClickNotification(item: NotificationListNotificationsNotification) {
            }

            override fun onStartZooming() {
            }

            override fun onZooming(scale: Float) {
            }

            override fun onEndZooming() {
            }

            override fun onClickHashTag(tag: String) {
            }

            override fun onLongClickHashTag(tag: String, status: FeedDefsFeedViewPost) {
            }

            override fun onClickScreenName(did: String) {
            }

            override fun onClickUserIcon(author: ActorDefsProfileViewBasic) {
            }

            override fun onClickStatus(status: FeedDefsFeedViewPost, scale: Float) {
            }

            override fun onClickReplyButton(status: FeedDefsFeedViewPost) {
            }

            override fun onClickRepostButton(item: FeedDefsFeedViewPost) {
            }

            override fun onClickLikeButton(item: FeedDefsFeedViewPost) {
            }

            override fun onClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int) {
            }

            override fun onClickVideo(status: FeedDefsFeedViewPost) {
            }

            override fun onClickUserItem(user: ActorDefsProfileView) {
            }

            override fun onLongClickLinkArea(external: EmbedExternalViewExternal) {
            }

            override fun onLongClickStatus(status: FeedDefsFeedViewPost, scale: Float) {
            }

            override fun onLongClickReplyButton(status: FeedDefsFeedViewPost) {
            }

            override fun onLongClickRepostButton(item: FeedDefsFeedViewPost) {
            }

            override fun onLongClickLikeButton(item: FeedDefsFeedViewPost) {
            }

            override fun onLongClickQuote(post: FeedDefsPostView) {
            }

            override fun onLongClickMedia(status: FeedDefsFeedViewPost, mediaIndex: Int) {
            }

            override fun onLongClickVideo(status: FeedDefsFeedViewPost) {
            }

            override fun onLongClickUserItem(user: ActorDefsProfileView) {
            }

            override fun onLongClickTextLink(url: String) {
            }

            override fun onLongClickPager(pagerListData: BsPagerListData) {
            }

            override fun onClickTextLink(url: String) {
            }

            override fun onClickQuote(post: FeedDefsPostView) {
            }

            override fun onClickPager(pagerListData: BsPagerListData) {
            }

            override fun onClickSearchButton(query: String) {
            }

            override fun onClickUserSearchMoreButton() {
            }

            override fun onSearchTextChanged(query: String) {
            }

            override fun onClickList(list: GraphDefsListView) {
            }

            override fun onClickFeed(feed: BsFeed) {
            }

            override fun onClickFeedPinned(feed: BsFeed) {
            }

            override fun onClickSimpleLabel(listData: SimpleLabelListData) {
            }

        },
    )
}

/**
 * This composes a link card only for an external embed. fontScale, theme and the hashtag callback
 * are passed unchanged to UniversalCardArea.
 */
@Composable
private fun CardArea(
    card: EmbedExternalView,
    fontScale: Float,
    theme: Theme,
    onClickHashTag: (tag: String) -> Unit,
    onClickCardArea: (external: EmbedExternalViewExternal) -> Unit,
) {
    // If asExternal or its external is null, the let block is skipped and nothing is emitted.
    card.asExternal?.external?.let { external ->
        val universalCard = external.toUniversalCard
        // The click lambda captures the unwrapped external, so the caller receives the link data
        // rather than the whole embed.
        UniversalCardArea(universalCard, fontScale, theme, onClickHashTag, { onClickCardArea(external) })
    }
}

/**
 * This shows one feed generator as clickable text. onClickFeed defaults to null, in which case
 * taps are ignored, and onLongClickFeed is passed on as the text's interactionSource.
 */
@Composable
private fun FeedView(
    generator: FeedDefsGeneratorView,
    fontScale: Float,
    theme: Theme,
    onClickFeed: ((FeedDefsGeneratorView) -> Unit)? = null,
    onLongClickFeed: l_2,
) {
    // The string is rebuilt only when the feed's display name, creator handle, like count,
    // font scale or theme changes; otherwise the remembered one is reused.
    val annotatedString = remember(generator.displayName, generator.creator?.handle, generator.likeCount, fontScale, theme) {
        // The result is three lines: the display name in the base style, the creator handle in the
        // date color at 11 sp, and the like count at 10 sp. With fontScale 1.5, these become 16.5
        // and 15 sp, against a base of 18 sp.
        buildAnnotatedString {
            // Feed名
            append(generator.displayName)
            append("\n")
            withStyle(
                SpanStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 11.sp * fontScale,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                )
            ) {
                // Feed作成者
                append("Feed by @${generator.creator?.handle}")
            }
            // This line break is appended whether or not a like line follows it.
            append("\n")
            // いいね数
            generator.likeCount?.let { likeCount ->
                if (likeCount > 0) {
                    // A null or zero like count skips this block, so a feed with 0 likes gets an
                    // empty last line instead of "Liked by 0 users".
                    withStyle(
                        SpanStyle(
                            color = theme.dateTextColor.toColor,
                            fontSize = 10.sp * fontScale,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        )
                    ) {
                        append("Liked by $likeCount users")
                    }
                }
            }
        }
    }
    // The TextStyle sets the base size, 12 sp times fontScale, in the title color, and the spans
    // in the string override it for the smaller, date-colored parts. The click handler ignores its
    // three arguments and calls onClickFeed with the whole generator.
    MyClickableText(
        text = annotatedString,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            color = theme.titleTextColor.toColor,
            fontSize = 12.sp * fontScale,
            fontFamily = TPComposeFontProvider.myFontFamily,
        ),
        onClick = { _, _, _ ->
            // クリックイベントを処理
            onClickFeed?.invoke(generator)
        },
        onLongClick = { _, _, _ -> },
        interactionSource = onLongClickFeed,
    )
}
