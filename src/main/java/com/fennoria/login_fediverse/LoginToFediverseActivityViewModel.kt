/*
 * Keeps the Fediverse login screen's launch parameters in LiveData backed by SavedStateHandle, so
 * they are restored after process death. Typed getters convert the raw stored values, with
 * fallbacks for missing or unknown data.
 */
package com.fennoria.login_fediverse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle

class LoginToFediverseActivityViewModel(application: Application, handle: SavedStateHandle)
    : AndroidViewModel(application) {
    // Activity間引き渡し情報

    enum class InitialTabType(val value:String) {
        Mastodon("Mastodon"),
        Misskey("Misskey"),
        Bluesky("Bluesky"),
    }

    var _initialTabType: MutableLiveData<String> = handle.getLiveData("initialTabType", InitialTabType.Mastodon.value)
    /**
     * Matches the stored string against each enum value. Null or unknown text, such as "Foo",
     * yields Mastodon.
     */
    val initialTabType: InitialTabType get() = InitialTabType.entries.firstOrNull { it.value == _initialTabType.value } ?: InitialTabType.Mastodon

    var _mInstanceSelectMode: MutableLiveData<Boolean> = handle.getLiveData("mInstanceSelectMode", false)
    /**
     * A null value, for example after a null was posted, is read as false.
     */
    val mInstanceSelectMode: Boolean get() = _mInstanceSelectMode.value ?: false

    var refreshTargetInstanceName: MutableLiveData<String> = handle.getLiveData("refreshTargetInstanceName", "")
    val refreshTargetServerName: MutableLiveData<String> = handle.getLiveData("refreshTargetServerName", "")
    val reLoginTargetAccountName: MutableLiveData<String> = handle.getLiveData("reLoginTargetAccountName", "")
}
