/*
 * Builds a save-file display name for a post from its creation time (or the current time), its
 * author handle and a media index.
 */
@file:JvmName("MediaUrlPresenterBlueskyWrapperKt")

package com.fennoria.pf_bsky

import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.core_bsky.getCreatedAtAsDate
import java.util.Date
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost

fun SaveFileDisplayNameProvider.createDisplayNameOfPost(status: FeedDefsFeedViewPost, index: Int): String {
    return createDisplayName(status.post.getCreatedAtAsDate() ?: Date(), status.post.author?.handle, index)
}
