/*
 * Adds an extension on AnnotatedString.Builder that appends a post author's avatar as inline content. It passes
 * the receiver, the inline-content map, the avatar URL and the scale to
 * TPComposeUtil.appendUserIcon.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.AnnotatedString
import com.fennoria.core_compose.TPComposeUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic

fun AnnotatedString.Builder.appendUserIcon(
    inlineContentMap: MutableMap<String, InlineTextContent>,
    authorBasic: ActorDefsProfileViewBasic,
    scale: Float
) {
    // The inline id comes only from the display name, so two authors with the same display name
    // produce the same id.
    with(TPComposeUtil) { appendUserIcon(
        inlineContentMap = inlineContentMap,
        url = authorBasic.avatar,
        inlineContentId = "icon of ${authorBasic.displayName}",
        contentDescription = "icon of ${authorBasic.displayName}",
        scale = scale
    ) }
}
