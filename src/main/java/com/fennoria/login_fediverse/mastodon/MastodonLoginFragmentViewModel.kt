package com.fennoria.login_fediverse.mastodon

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The page's state kept across recreation: its section number in the login tabs.
 */
class MastodonLoginFragmentViewModel : ViewModel() {
    private val _index = MutableLiveData<Int>()

    fun setIndex(index: Int) {
        _index.value = index
    }
}
