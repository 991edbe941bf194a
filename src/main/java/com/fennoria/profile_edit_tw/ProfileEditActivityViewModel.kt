/*
 * Exposes seven profile text values as MutableLiveData obtained from the SavedStateHandle by key.
 * Each value written to one of them is stored in the handle under that key, so it is restored when
 * the ViewModel is recreated with saved state.
 */
package com.fennoria.profile_edit_tw

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class ProfileEditActivityViewModel(handle: SavedStateHandle) : ViewModel() {
    val screenName: MutableLiveData<String> = handle.getLiveData("screenName")
    val name: MutableLiveData<String> = handle.getLiveData("name")
    val description: MutableLiveData<String> = handle.getLiveData("description")
    val location: MutableLiveData<String> = handle.getLiveData("location")
    val url: MutableLiveData<String> = handle.getLiveData("url")
    val userIconUrl: MutableLiveData<String> = handle.getLiveData("userIconUrl")
    val bannerUrl: MutableLiveData<String> = handle.getLiveData("bannerUrl")
}
