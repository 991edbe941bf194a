/*
 * Holds Misskey OAuth screen state; only mState, starting at BeforeRequest, lives in
 * SavedStateHandle, so the three plain fields reset to null on process recreation.
 */
package com.fennoria.login_fediverse.misskey

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle

class MkyOAuthActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    var serverName: String? = null
    var clientSecret: String? = null
    var oAuthUrl: String? = null
    var mState = handle.getLiveData("mState", MkyOAuthActivity.MyState.BeforeRequest)
}
