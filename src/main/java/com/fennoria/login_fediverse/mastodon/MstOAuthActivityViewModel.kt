/*
 * Holds the Mastodon OAuth flow's state: an OAuth URL and client registry info as plain nullable
 * fields, plus a MyState LiveData stored under key "mState" and starting at BeforeRequest.
 */
package com.fennoria.login_fediverse.mastodon

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.fennoria.login_fediverse.mastodon.MstOAuthActivity.MyState
import com.fennoria.mst_core.MstInstanceClientRegistryInfo

class MstOAuthActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {

    /**
     * Both start as null, and this class never assigns them, so callers must set them before
     * reading.
     */
    var mOAuthUrl: String? = null
    var mClientInfo: MstInstanceClientRegistryInfo? = null

    /**
     * Kept in SavedStateHandle so it survives process recreation; the fields above do not.
     */
    var mState: MutableLiveData<MyState> = handle.getLiveData("mState", MyState.BeforeRequest)
}
