/*
 * Builds the lazy-list item for one chat message, handing MessageItemView the owner DID and
 * remembered callbacks that forward clicks to the view model.
 */
package com.fennoria.pf_bsky.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageUnion

/**
 * List item for a single chat message, wiring its click handlers to the view model.
 */
internal fun MessageItemContent(
    viewModel: BsChatFragmentViewModel,
    message: ConvoDefsMessageUnion,
    index: Int,
    haptics: HapticFeedback,
): @Composable LazyItemScope.() -> Unit = {
    MessageItemView(
        viewModel.ownerDid,
        message,
        remember(
            index, viewModel, message
        ) {
            {
                // This handler is remembered on index, viewModel and message, so it is rebuilt
                // only when one of them changes.
                println("BsChatFragmentScreen: onClick($index)")
                viewModel.showDetail(message)
            }
        },
        remember(
            haptics, index, viewModel, message
        ) {
            {
                // Haptics is a key because this lambda captures it, and the feedback fires before
                // the menu opens.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                println("BsChatFragmentScreen: onLongClick($index)")
                viewModel.showContextMenu(message)
            }
        },
        remember(viewModel) { { url ->
            println("onClickTextLink: $url")
            // The link, hashtag and screen-name handlers take their value per call, so only
            // viewModel keys them.
            viewModel.onClickTextLink(url)
        }},
        remember(viewModel) { { hashtag ->
            println("onClickHashtag: $hashtag")
            viewModel.onClickHashTag(hashtag)
        }},
        remember(viewModel) { { did ->
            println("onClickScreenName: $did")
            viewModel.onClickScreenName(did)
        }},
    )
}
