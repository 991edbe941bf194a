/*
 * Signals that timeline display settings changed; each call to updatedTimelineDisplaySettings
 * notifies observers with a null value.
 */
package com.fennoria.config_impl.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ConfigActivityViewModel : ViewModel() {
    val timelineDisplaySettingsUpdated: MutableLiveData<Unit?> = MutableLiveData()

    fun updatedTimelineDisplaySettings() {
        timelineDisplaySettingsUpdated.value = null
    }
}
