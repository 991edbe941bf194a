package com.fennoria.pf_fediverse.mst_timeline

import android.widget.Toast
import com.fennoria.domain_fediverse.FediverseDBCache
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstEmojiReactionPresenter
import jp.quasatro.util.MyLogger

/**
 * What the Mastodon screens (timeline and notifications) share beyond the row taps: the emoji
 * picker's result becomes a reaction on the target toot.
 */
class MastodonFragmentDelegate(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
) {
    private val logger: MyLogger = f.logger

    fun onEmojiPickerSelected(
        selectedEmoji: String,
        animatedImageAvailable: Boolean,
        emojiReactionTargetStatusId: String,
        emojiReactionReloadTargetId: String
    ) {
        // A target that has since left the status cache ends with a toast and no request.
        val status = FediverseDBCache.sMstStatusCache.get(emojiReactionTargetStatusId) ?: run {
            logger.ee("status not found. id[$emojiReactionTargetStatusId]")
            Toast.makeText(f.requireContext(), "status not found.", Toast.LENGTH_SHORT).show()
            return
        }

        logger.dd { "startPutEmojiReaction: ${status.id}, $selectedEmoji, reloadTarget[$emojiReactionReloadTargetId], customEmoji[$animatedImageAvailable]" }
        MstEmojiReactionPresenter(f, viewModel).startPutEmojiReaction(status, selectedEmoji, emojiReactionReloadTargetId)
    }
}
