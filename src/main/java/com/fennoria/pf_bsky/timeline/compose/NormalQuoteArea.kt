/*
 * Draws a quoted Bluesky post inside a timeline item as a column: an optional name row for the
 * quoted author, then the post body, both at 95% of the given scale. Nothing is drawn when the
 * quoted post is null. Link taps and long presses inside the body do not open anything themselves.
 * They are passed to onClickQuote and onLongClickQuote with the whole quoted post. The caller's
 * interaction source is handed to the body.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fennoria.core_bsky.getCreatedAtAsDate
import com.fennoria.domain.AccountId
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.getToFeedPost
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

@Composable
fun NormalQuoteArea(
    quoteAuthorUser: ActorDefsProfileViewBasic?,
    quoteStatus: FeedDefsPostView?,
    timeScale: Float,
    theme: Theme,
    interactionSource: MutableInteractionSource,
    onClickQuote: (status: FeedDefsPostView) -> Unit,
    onLongClickQuote: (status: FeedDefsPostView) -> Unit,
) {
    // Returning before any layout is emitted means a post without a quote takes no space at all.
    quoteStatus ?: return
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Without an author only the body is drawn, and the body also receives a null author.
        if (quoteAuthorUser != null) {
            NameRowArea(
                quoteAuthorUser,
                quoteStatus.getCreatedAtAsDate(),
                fontScale = timeScale * 0.95f,
                theme = theme,
                nameColor = theme.titleTextColor,
                showUserIcon = true,
                showMutualIconMark = false,
                showMuted = false,
            )
        }
        // Both URL callbacks ignore their two arguments and pass quoteStatus instead, so tapping
        // or long-pressing any link acts on the quote as a whole.
        BodyArea(
            quoteStatus.getToFeedPost(),
            quoteAuthorUser,
            null,
            AccountId.DEFAULT,
            theme = theme,
            fontSizeFactor = timeScale * 0.95f,
            onClickTextLink = { },
            onLongClickTextLink = { },
            onClickHashtag = { },
            onLongClickHashtag = { },
            onClickScreenName = { },
            onClickBody = { _, _ ->
                println("NormalQuoteArea: onClick")
                onClickQuote(quoteStatus)
            },
            onLongClick = { _, _ ->
                println("NormalQuoteArea: onLongClick")
                onLongClickQuote(quoteStatus)
            },
            interactionSource = interactionSource,
        )
    }
}
