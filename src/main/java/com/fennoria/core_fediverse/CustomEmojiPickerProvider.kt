/*
 * Defines the operations for showing a custom emoji selection dialog and recording emoji use. A
 * selection is reported through the listener, and the history entry is keyed by emoji code,
 * instance name and service type.
 */
package com.fennoria.core_fediverse

import androidx.fragment.app.FragmentActivity
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import jp.quasatro.util.MyLogger

interface CustomEmojiPickerProvider {

    fun showEmojiPropertyDialog(
        activity: FragmentActivity,
        logger: MyLogger,
        mainAccountIdWIN: Int,
        emojis: List<TPEmoji>,
        onEmojiSelectListener: (TPEmoji) -> Unit
    )

    fun updateEmojiHistoryToTopOrAdd(
        emojiCode: String,
        instanceName: InstanceName,
        logger: MyLogger,
        serviceType: ServiceType
    )

}
