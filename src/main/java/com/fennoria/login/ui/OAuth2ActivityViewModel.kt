/*
 * Holds the OAuth2 login screen's progress state and challenge text in a SavedStateHandle, so both
 * are restored with the saved instance state.
 */
package com.fennoria.login.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.fennoria.login_tw.OAuth2Activity.State
import com.fennoria.login_tw.OAuth2Activity.State.BeforeRequest

class OAuth2ActivityViewModel(
    application: Application,
    handle: SavedStateHandle
) : AndroidViewModel(application) {
    /**
     * The state is kept as its Int raw value, and the state property converts both ways.
     */
    private val stateLiveData: MutableLiveData<Int> = handle.getLiveData("state", BeforeRequest.rawValue)
    var state: State
        get() {
            return State.fromInt(stateLiveData.value ?: BeforeRequest.rawValue)
        }
        set(value) { stateLiveData.value = value.rawValue }

    var challenge: MutableLiveData<String> = handle.getLiveData("challenge", "")
}
