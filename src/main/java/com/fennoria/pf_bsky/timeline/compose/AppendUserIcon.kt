/*
 * Adds an extension on d_2.a_2 that appends a post author's avatar as inline content. It passes
 * the receiver, the inline-content map, the avatar URL and the scale to
 * TPComposeUtil.appendUserIcon.
 */
package com.fennoria.pf_bsky.timeline.compose

import J.p_2
import Q0.d_2
import com.fennoria.core_compose.TPComposeUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

fun d_2.a_2.appendUserIcon(
    inlineContentMap: kotlin.collections.Map<String,p_2>,
    authorBasic: ActorDefsProfileViewBasic,
    scale: Float
) {
    // The inline id comes only from the display name, so two authors with the same display name
    // produce the same id.
    TPComposeUtil.appendUserIcon(
        context = this,
        inlineContentMap = inlineContentMap,
        avatarUrl = authorBasic.avatar,
        inlineContentId = "icon of ${authorBasic.displayName}",
        contentDescription = "icon of ${authorBasic.displayName}",
        scale = scale
    )
}
