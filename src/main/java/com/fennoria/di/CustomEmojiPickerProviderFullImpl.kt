/*
 * Implements CustomEmojiPickerProvider by forwarding to the emoji-picker module. One call moves a
 * shortcode to the top of, or adds it to, the emoji history for an instance and service type; the
 * other shows the property dialog for an emoji list.
 */
package com.fennoria.di

import androidx.fragment.app.FragmentActivity

import com.fennoria.core_fediverse.CustomEmojiPickerProvider
import com.fennoria.custom_emoji_picker.presenter.ShowEmojiPropertyDialogPresenter
import com.fennoria.custom_emoji_picker.repository.CustomEmojiHistoryRepository
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji

import jp.quasatro.util.MyLogger

class CustomEmojiPickerProviderFullImpl : CustomEmojiPickerProvider {

    override fun updateEmojiHistoryToTopOrAdd(
        shortcode: String,
        instanceName: InstanceName,
        logger: MyLogger,
        serviceType: ServiceType,
    ) {
        // A new repository is built with the caller's logger on every call, and nothing is kept
        // between calls.
        val repository = CustomEmojiHistoryRepository(logger)
        repository.updateEmojiHistoryToTopOrAdd(
            shortcode = shortcode,
            instanceName = instanceName,
            serviceType = serviceType,
        )
    }

    override fun showEmojiPropertyDialog(
        activity: FragmentActivity,
        logger: MyLogger,
        index: Int,
        emojis: List<TPEmoji>,
        onEmojiChanged: (TPEmoji) -> Unit,
    ) {
        // A new presenter is made on each call; onEmojiChanged is passed through, not invoked
        // here.
        ShowEmojiPropertyDialogPresenter(activity, logger).showEmojiProperty(
            index,
            emojis,
            null,
            null,
            onEmojiChanged,
        )
    }
}
