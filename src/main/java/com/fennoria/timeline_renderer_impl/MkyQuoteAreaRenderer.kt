/*
 * Fills the quote area of a timeline row with a Misskey note's renote. If the note has no renote,
 * the area is hidden. Otherwise a ComposeView in the holder shows MkyQuoteArea, which receives the
 * mute result, media list, emoji map and callbacks. The content is set again on every bind.
 */
package com.fennoria.timeline_renderer_impl

import android.annotation.SuppressLint
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.ui.EmojiImageGetterUtil
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.core_fediverse.presenter.MkyRenderDelegate
import com.fennoria.core_fediverse.util.MkyMuteChecker
import com.fennoria.domain.Theme
import com.fennoria.pf_api.LegacyTimelineFragmentInterface
import com.fennoria.timeline_renderer_impl.compose.MkyQuoteArea
import misskey4j.entity.Note

class MkyQuoteAreaRenderer(private val parentRenderer: TimelineRenderer) {
    private val logger = parentRenderer.logger
    private val config = parentRenderer.config
    /**
     * The mute checker logs through the parent's logger.
     */
    private val muteChecker = MkyMuteChecker(logger)

    fun renderQuoteNoteArea(
        unread: Boolean,
        originalStatus: Note,
        holder: TimelineAdapterViewHolder
    ) {
        // The renote serves as the quoted note.
        val quoteNote = originalStatus.renote
        if (quoteNote != null) {
            renderQuoteNoteAreaIn(unread, holder, quoteNote)
        } else {
            holder.showQuoteArea(false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun renderQuoteNoteAreaIn(
        unread: Boolean,
        holder: TimelineAdapterViewHolder,
        quotedNote: Note,
    ) {
        // The mute check runs once per bind, outside the composition, using the own user id and
        // instance name.
        val muteNote = muteChecker.isMuteNote(quotedNote, config.myUserId, parentRenderer.mAccountIdWIN.instanceName)
        holder.binding.quoteAreaComposeView.also { composeView ->
            composeView.visibility = View.VISIBLE
            // The composition is disposed only when the view tree's lifecycle is destroyed, not
            // when the row detaches during recycling.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            composeView.setContent {
                MaterialTheme(Theme.currentTheme.myComposeTheme) {
                    // Media entities are rebuilt inside the composition, so each recomposition
                    // converts them again.
                    val mediaEntities = MkyRenderDelegate.convertToRenderMediaEntities(
                        quotedNote,
                        parentRenderer.instanceName
                    )
                    // The cached emoji map is only available when the fragment implements
                    // LegacyTimelineFragmentInterface; otherwise null is passed.
                    val misskeyCachedEmojiMap = (parentRenderer.mFragment as? LegacyTimelineFragmentInterface)
                        ?.viewModel
                        ?.misskeyCachedEmojiMap
                    // The click callback reads the holder's position when the click happens, so it
                    // finds the item at the row's current place. A requested emoji size save is
                    // skipped when there is no fragment.
                    MkyQuoteArea(
                        quotedNote = quotedNote,
                        animatedGifThumbnail = unread,
                        helper = parentRenderer.emojiHelper,
                        emojiMap = misskeyCachedEmojiMap,
                        mediaList = mediaEntities,
                        muteCheckResult = muteNote,
                        onClick = {
                            val item = parentRenderer.items[holder.currentPosition]
                            parentRenderer.config.onRowClickListeners?.onClickQuoteArea?.invoke(item, holder.currentPosition)
                        },
                        blocking = false,
                        instanceName = parentRenderer.instanceName,
                        saveEmojiImageSize = {
                            parentRenderer.mFragment?.also { fragment ->
                                EmojiImageGetterUtil.misskeyEmojiImageSizeRepository.reserveToSave(fragment.lifecycleScope)
                            }
                        },
                    )
                }
            }
            // If setContent has already created a child, it is asked to lay out again so the row
            // picks up the new content's size.
            val childView = composeView.getChildAt(0)
            childView?.requestLayout()
        }
    }
}
