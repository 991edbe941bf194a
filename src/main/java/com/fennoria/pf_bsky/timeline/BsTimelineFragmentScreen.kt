package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.likedByMe
import com.fennoria.core_bsky.repostedByMe
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

const val LINK_TAG = "linkTag"
const val MENTION_TAG = "mentionTag"
const val HASHTAG_TAG = "hashtagTag"

@Composable
private fun ActionButtonWithThreadgateIconArea(
    post: FeedDefsFeedViewPost,
    loginUserId: String,
    iconSize: Float,
    pref: Theme,
    onReplyButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onReplyCountClick: (FeedDefsFeedViewPost) -> Unit,
    onRepostButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onRepostCountClick: (FeedDefsFeedViewPost) -> Unit,
    onQuoteButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onRepostAllClick: (FeedDefsFeedViewPost) -> Unit,
    onLikeButtonClick: (FeedDefsFeedViewPost) -> Unit,
    onLikeCountClick: (FeedDefsFeedViewPost) -> Unit,
    onLikeAllClick: (FeedDefsFeedViewPost) -> Unit,
    threadgateIconSize: Dp,
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // This Box keeps threadgateIconSize width even when the post has no threadgate, so the
        // action icons start at the same position on every row.
        Box(
            Modifier
                .width(threadgateIconSize)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // スレッドゲート（リプライ制限）がある場合、アイコン表示
            post.post.threadgate?.let { threadgate ->
                val color = Color.Gray
                val shape = RoundedCornerShape(4.dp)
                val modifier = Modifier
                    .size(20.dp)
                    .border(0.5.dp, color, shape)
                Box(
                    modifier = modifier,
                    contentAlignment = Alignment.Center,
                ) {
                    // A null record or allow list counts as not empty, so it shows the general
                    // threadgate icon. Only an empty allow list gets the "deny comments from all"
                    // icon.
                    val allowEmpty = threadgate.record?.allow?.isEmpty() ?: false
                    if (allowEmpty) {
                        TPComposeUtil.ImageByIconWithColor(
                            TPIcons.BsPostEmptyThreadgate,
                            "deny comments from all",
                            Modifier.size(16.dp),
                        )
                    } else {
                        TPComposeUtil.ImageByIconWithColor(
                            TPIcons.BsPostHasThreadgate,
                            "has threadgate",
                            Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
        // If author is null, the comparison is never true, so such posts follow hideOtherNumbers.
        val hideNumbers = if (post.post.author?.did == loginUserId) {
            TPConfig.hideMyNumbers.value
        } else {
            TPConfig.hideOtherNumbers.value
        }
        val inspectionMode = LocalInspectionMode.current

        // Missing counts show as 0. The count callbacks below do nothing at 0, so nothing opens
        // for an empty list.
        val replyCount = post.post.replyCount ?: 0
        TPComposeUtil.ActionIcon(
            iconSize,
            inspectionMode,
            pref,
            if (hideNumbers) {
                ""
            } else {
                "$replyCount"
            },
            "Reply",
            TPIcons.taiReply,
            {
                onReplyButtonClick(post)
            },
            {
                if (replyCount > 0) onReplyCountClick(post)
            },
            {
                if (replyCount > 0) onRepostButtonClick(post)
            },
        )
        val repostCount = post.post.repostCount ?: 0
        val quoteCount = post.post.quoteCount ?: 0
        TPComposeUtil.ActionIcon(
            iconSize,
            inspectionMode,
            pref,
            if (hideNumbers) "" else {
                // The label adds quotes only when there are any. For example, 3 reposts and 2
                // quotes give "3+2", while 3 reposts and 0 quotes give "3".
                if (quoteCount >= 1) {
                    "$repostCount+$quoteCount"
                } else {
                    "$repostCount"
                }
            },
            "Repost",
            if (post.post.repostedByMe) {
                TPIcons.retaiitsued
            } else {
                TPIcons.notRetaiitsued
            },
            {
                onRepostCountClick(post)
            },
            {
                // This checks the combined total, so a post with 0 reposts and 2 quotes still
                // responds.
                if (repostCount + quoteCount > 0) onQuoteButtonClick(post)
            },
            {
                if (repostCount + quoteCount > 0) onRepostAllClick(post)
            },
        )
        // A null likeCount becomes 0, which also disables both like-count callbacks.
        val likeCount = post.post.likeCount ?: 0
        TPComposeUtil.ActionIcon(
            iconSize,
            inspectionMode,
            pref,
            if (hideNumbers) "" else {
                "$likeCount"
            },
            "Like",
            if (post.post.likedByMe) {
                TPIcons.taiLiked
            } else {
                TPIcons.taiNotLiked
            },
            {
                onLikeButtonClick(post)
            },
            {
                if (likeCount > 0) onLikeCountClick(post)
            },
            {
                if (likeCount > 0) onLikeAllClick(post)
            },
        )
    }
}
