/*
 * Keeps the OAuth2 login screen's progress state and challenge string in a SavedStateHandle, so
 * both survive process recreation. The state is stored as its Int rawValue, not as the enum
 * itself.
 */
package com.fennoria.login.twitter

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.fennoria.login_tw.OAuth2Activity

class OAuth2ActivityViewModel(application: Application, handle: SavedStateHandle) :
    AndroidViewModel(application) {

    private val stateLiveData: MutableLiveData<Int> = handle.getLiveData("state", OAuth2Activity.State.BeforeRequest.rawValue)
    /**
     * Maps the stored Int back through fromInt, and reads a missing value as BeforeRequest.
     */
    var state: OAuth2Activity.State
        get() = OAuth2Activity.State.fromInt(stateLiveData.value ?: OAuth2Activity.State.BeforeRequest.rawValue)
        set(value) {
            stateLiveData.value = value.rawValue
        }

    var challenge: MutableLiveData<String> = handle.getLiveData("challenge", "")
}
