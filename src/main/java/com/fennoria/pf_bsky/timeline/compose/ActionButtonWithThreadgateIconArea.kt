/*
 * Draws one row of actions under a Bluesky post: a leading slot that holds a bordered
 * reply-restriction badge when the post carries a threadgate, then reply, repost and like icons.
 * Each icon reads its count from the post, with a null count treated as zero, and shows no number
 * when the settings hide numbers for the viewer's own posts or for other people's posts. A plain
 * tap always goes to the caller's callback. A long press or a tap on the number only goes to the
 * callback when the related count is above zero. Icon size is the caller's scale times the
 * configured percentage.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fennoria.core_bsky.getLikedByMe
import com.fennoria.core_bsky.getRepostedByMe
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import androidx.compose.ui.graphics.Color
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

@Composable
fun ActionButtonWithThreadgateIconArea(
    status: FeedDefsFeedViewPost,
    myUserId: String,
    scale: Float,
    theme: Theme,
    onClickReply:(FeedDefsFeedViewPost) -> Unit,
    onLongClickReply:(FeedDefsFeedViewPost) -> Unit,
    onClickReplyText:(FeedDefsFeedViewPost) -> Unit,
    onClickRt:(FeedDefsFeedViewPost) -> Unit,
    onLongClickRt:(FeedDefsFeedViewPost) -> Unit,
    onClickRtText:(FeedDefsFeedViewPost) -> Unit,
    onClickLike:(FeedDefsFeedViewPost) -> Unit,
    onLongClickLike:(FeedDefsFeedViewPost) -> Unit,
    onClickLikeText:(FeedDefsFeedViewPost) -> Unit,
    height: Dp
) {
    // The configured percentage becomes a multiplier: 150 gives 1.5, so a caller scale of 1.2
    // draws the icons at 1.8.
    val sizeScale = TPConfig.blueskyActionButtonSizePercent.value / 100.0f

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This slot gets the given height and padding whether or not a badge is drawn inside it.
        Box(
            modifier = Modifier
                .height(height)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            val threadgate = status.post.threadgate
            if (threadgate != null) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .border(
                            width = .5.dp,
                            color = Color.Gray,
                            shape = RoundedCornerShape(4.dp)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // An empty allow list means nobody may reply
                    if (threadgate.record?.allow?.isEmpty() ?: false) {
                        // This branch runs only when the record and its allow list both exist and
                        // the list is empty. A null record or a null allow list makes the elvis
                        // yield false, so the general badge below is used.
                        TPComposeUtil.ImageByIconWithColor(
                            iconWithColor = TPIcons.bsPostEmptyThreadgate,
                            contentDescription = "deny comments from all",
                            modifier = Modifier.size(16.dp)
                        )
                    } else {
                        // This covers any non-empty allow list and also a threadgate whose record
                        // or allow list is null.
                        TPComposeUtil.ImageByIconWithColor(
                            iconWithColor = TPIcons.bsPostHasThreadgate,
                            contentDescription = "has threadgate",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }
        }

        val author = status.post.author
        // The viewer's id is compared with the author's DID to pick which hide setting applies. A
        // null author never matches, so it counts as someone else's post.
        val showNumbers = if (myUserId == author?.did) {
            !TPConfig.hideMyNumbers.value
        } else {
            !TPConfig.hideOtherNumbers.value
        }
        val inspectionMode = LocalInspectionMode.current

        // replyCount
        val replyCount = status.post.replyCount ?: 0
        // The remember keys include the count because the guard lambdas capture it. Without the
        // count as a key, a cached lambda would keep testing the old value after the count
        // changes, for example staying inert after a post goes from 0 to 1 reply.
        TPComposeUtil.ActionIcon(
            scale = scale * sizeScale,
            inspectionMode,
            theme,
            count = if (showNumbers) replyCount.toString() else "",
            caption = "Reply",
            iconWithColor = TPIcons.taiReply,
            onClick = remember(status, onClickReply) { { onClickReply(status) } },
            onLongClick = remember(status, onLongClickReply, replyCount) {
                { if (replyCount > 0) onLongClickReply(status) }
            },
            onClickText = remember(status, onClickReplyText, replyCount) {
                { if (replyCount > 0) onClickReplyText(status) } },
        )

        // repostCount, quoteCount
        val repostCount = status.post.repostCount ?: 0
        val quoteCount = status.post.quoteCount ?: 0
        TPComposeUtil.ActionIcon(
            scale = scale * sizeScale,
            inspectionMode,
            theme,
            count = if(showNumbers) {
                // Quotes are appended only when there is at least one. For example, 5 reposts and
                // 2 quotes read "5+2", 5 reposts and no quotes read "5", and 0 reposts with 1
                // quote read "0+1".
                if (quoteCount >= 1) {
                    "$repostCount" + "+" + "$quoteCount"
                } else {
                    "$repostCount"
                }
            } else {
                ""
            },
            caption = "Repost",
            iconWithColor = if( status.post.getRepostedByMe() ) TPIcons.retaiitsued else TPIcons.notRetaiitsued,
            onClick = remember(status, onClickRt) { { onClickRt(status) } },
            onLongClick = remember(status, onLongClickRt, repostCount, quoteCount) {
                { if (repostCount + quoteCount > 0) onLongClickRt(status) }
            },
            onClickText = remember(status, onClickRtText, repostCount, quoteCount) {
                { if (repostCount + quoteCount > 0) onClickRtText(status) }
            },
        )

        // likeCount
        val likeCount = status.post.likeCount ?: 0
        // This icon uses the same pattern as reply: it is keyed on likeCount, and the liked-by-me
        // state picks the filled or empty icon.
        TPComposeUtil.ActionIcon(
            scale = scale * sizeScale,
            inspectionMode,
            theme,
            count = if (showNumbers) likeCount.toString() else "",
            caption = "Like",
            iconWithColor = if( status.post.getLikedByMe() ) TPIcons.taiLiked else TPIcons.taiNotLiked,
            onClick = remember(status, onClickLike) { { onClickLike(status) } },
            onLongClick = remember(status, onLongClickLike, likeCount) {
                { if (likeCount > 0) onLongClickLike(status) }
            },
            onClickText = remember(status, onClickLikeText, likeCount) {
                { if (likeCount > 0) onClickLikeText(status) }
            },
        )
    }
}
