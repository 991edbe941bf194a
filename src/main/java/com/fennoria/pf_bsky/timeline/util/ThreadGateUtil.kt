/*
 * Provides helpers for Bluesky reply restrictions. One checks whether the viewer may reply to a
 * post. The other builds a styled sentence, from a thread gate, that describes who may reply. The
 * sentence is assembled in a SpannableStringBuilder, with each rule's text in bold and any
 * unrecognised rule type in italics.
 */
package com.fennoria.pf_bsky.timeline.util

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsThreadgateView

class ThreadGateUtil {
    private val logger = MyLogger("")

    /**
     * Only an explicit true in viewer.replyDisabled blocks replying. A missing viewer or a null
     * flag counts as allowed.
     */
    fun isReplyDisabled(status: FeedDefsFeedViewPost): Boolean {
        val viewer = status.post.viewer
        if (viewer?.replyDisabled == true) {
            // 返信すべきではない
            logger.dd { "viewer.replyDisabledがtrueなので返信不可" }
            return true
        }

        logger.dd { "replyDisabledがtrueではないので返信可" }
        return false
    }

    fun toRestrictionMessage(
        threadgate: FeedDefsThreadgateView,
        authorName: String,
        context: Context,
    ): CharSequence {
        val str = SpannableStringBuilder()

        fun append(plainText: String): SpannableStringBuilder {
            return str.append(plainText)
        }

        append("${context.getString(PublicResourceIds.string.threadgate_who_can_reply)}: ")

        // A null allow list appends nothing after the heading, while an empty list reads as
        // nobody.
        val list = threadgate.record?.allow
        if (list != null && list.isEmpty()) {
            append(context.getString(PublicResourceIds.string.threadgate_nobody))
        } else {
            // Separators form a natural list, with a comma between items and the localized "and"
            // before the last item. For example, three rules give "A, B and C", and two give "A
            // and B".
            list?.forEachIndexed { index, it ->
                if (index > 0) {
                    if (index == list.size - 1) {
                        append(" ${context.getString(PublicResourceIds.string.threadgate_and)} ")
                    } else {
                        append(", ")
                    }
                }
                if (it.type == "app.bsky.feed.threadgate#mentionRule") {
                    str.appendWith(context.getString(PublicResourceIds.string.threadgate_mentioned_users)).bold()
                } else if (it.type == "app.bsky.feed.threadgate#followingRule") {
                    str.appendWith(context.getString(PublicResourceIds.string.threadgate_users_followed_by, authorName)).bold()
                } else if (it.type == "app.bsky.feed.threadgate#listRule") {
                    // A list rule is matched by URI against the thread gate's lists. If nothing
                    // matches, "unknown" is shown as the list name.
                    val list = threadgate.lists?.find { l -> l.uri == it.asThreadgateListRule?.list }
                    val displayName = list?.name ?: "unknown"
                    str.appendWith(context.getString(PublicResourceIds.string.threadgate_list_members, displayName)).bold()
                } else {
                    str.appendWith("unknown(${it.type})").italic()
                }
            }
        }

        return str
    }
}
