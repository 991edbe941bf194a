/*
 * Holds the posts for the list; starts empty by default.
 */
package com.fennoria.core_compose

import com.fennoria.shared_core.universal_post.UniversalPost

data class UniversalPostListContentUIState(
    val replyPosts: List<UniversalPost> = emptyList(),
)
