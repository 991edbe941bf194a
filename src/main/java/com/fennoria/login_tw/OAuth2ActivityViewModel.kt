/*
 * Holds the OAuth2 screen's progress state and challenge in a SavedStateHandle so they survive
 * process recreation.
 */
package com.fennoria.login_tw

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle

class OAuth2ActivityViewModel(application: Application, handle: SavedStateHandle) :
    AndroidViewModel(application) {

    /**
     * Stored as the Int rawValue; a missing value reads as BeforeRequest, and the setter writes
     * LiveData.value, so it needs the main thread.
     */
    var state: OAuth2Activity.State
        get() = OAuth2Activity.State.fromInt(stateLiveData.value ?: OAuth2Activity.State.BeforeRequest.rawValue)
        set(value) { stateLiveData.value = value.rawValue }
    private val stateLiveData = handle.getLiveData("state", OAuth2Activity.State.BeforeRequest.rawValue)

    var challenge = handle.getLiveData("challenge", "")
}
