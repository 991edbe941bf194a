package com.fennoria.login_fediverse.misskey

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The page's state kept across recreation: its section number in the login tabs.
 */
class MisskeyLoginFragmentViewModel : ViewModel() {
    private val _index = MutableLiveData<Int>()

    fun setIndex(index: Int) {
        _index.value = index
    }
}
