/*
 * Opens the emoji property dialog for the emojis gathered with a toot. It fetches a
 * CustomEmojiPickerProvider from Koin through the fragment and forwards the dialog callback's
 * value, with the status, to dumpJsonOfEmojiForDebug.
 */
package com.fennoria.pf_mst_timeline_fragment.presenter

import com.fennoria.domain.TPEmoji
import com.fennoria.shared_api.CustomEmojiPickerProvider

import mastodon4j.api.entity.Status

import org.koin.android.ext.android.inject

class EmojiPropertiesAction(
    private val presenter: ShowMstTootClickMenuPresenter,
    private val usedAllEmojis: List<TPEmoji>,
    private val status: Status
) : () -> Unit {
    override fun invoke() {
        val fragment = presenter.fragment
        // Koin's inject is lazy, so the provider is looked up only when the next line first reads
        // it.
        val emojiPickerProvider: CustomEmojiPickerProvider by fragment.inject()
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity at this moment.
        emojiPickerProvider.showEmojiPropertyDialog(
            fragment.requireActivity(),
            presenter.logger,
            0,
            usedAllEmojis
        ) {
            presenter.dumpJsonOfEmojiForDebug(it, status)
        }
    }
}
