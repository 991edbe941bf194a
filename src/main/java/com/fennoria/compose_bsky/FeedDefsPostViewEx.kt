/*
 * Converts Bluesky post views into FakeStatusImpl objects so they can be shown through the status
 * model. A repost becomes an "RT: " status by the reposter that wraps the original post, and
 * replies get the parent's handle prepended to the text.
 */
package com.fennoria.compose_bsky

import com.fennoria.core_bsky.createdAtAsDate
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.domain_tw.FakeStatusImpl
import com.fennoria.domain_tw.FakeUserImpl

import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

/**
 * Author fields fall back to empty strings and the user id is always -1L. The last constructor
 * argument, which the repost path fills with the original post, stays null here.
 */
fun FeedDefsPostView.toFakeStatusImpl(idStatus: Long, parent: FeedDefsPostView? = null): FakeStatusImpl {
    val record = this.record
    val feedPost = record?.asFeedPost
    val text = feedPost?.text ?: ""
    val statusText = if (parent != null) {
        "@${parent.author?.getHandleWithoutDefaultDomain()}\n$text"
    } else {
        text
    }

    val feedStatus = FakeStatusImpl(
        idStatus,
        statusText,
        FakeUserImpl(
            this.author?.getDisplayNameOrHandle() ?: "",
            -1L,
            this.author?.getHandleWithoutDefaultDomain() ?: "",
        ).also {
            it.profileImageURLHttps = this.author?.avatar
        },
        null
    )

    // createdAt is set only when the record yields a date.
    feedPost?.createdAtAsDate?.let { feedStatus.createdAt = it }

    return feedStatus
}

fun FeedDefsFeedViewPost.toFakeStatusImpl(idStatus: Long): FakeStatusImpl {
    val reposter = this.reason?.asReasonRepost?.by
    val feedStatus = if (reposter != null) {
        val text = this.post.record?.asFeedPost?.text ?: ""
        val feedStatus = FakeStatusImpl(
            idStatus,
            "RT: $text",
            FakeUserImpl(
                reposter.getDisplayNameOrHandle(),
                -1L,
                reposter.getHandleWithoutDefaultDomain(),
            ).also {
                it.profileImageURLHttps = reposter.avatar
            },
            this.post.toFakeStatusImpl(idStatus, this.reply?.parent)
        )
        // The repost status takes the original post's creation time, not the repost time. The
        // outer and inner status share idStatus.
        this.post.record?.asFeedPost?.createdAtAsDate?.let { feedStatus.createdAt = it }
        feedStatus
    } else {
        this.post.toFakeStatusImpl(idStatus, this.reply?.parent)
    }

    return feedStatus
}
