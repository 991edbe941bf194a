/*
 * Holds the profile screen's display state: user and relationship LiveData that start empty, and
 * two flags backed by the SavedStateHandle so they survive process recreation, plus a derived link
 * for the user's profile URL.
 */
package com.fennoria.pf_tw_profile_fragment

import android.text.Html
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import jp.quasatro.util.MyLog
import twitter4j.Relationship
import twitter4j.User

class TwProfileFragmentViewModel(handle: SavedStateHandle) : ViewModel() {

    //--- 表示データ類

    val user: MutableLiveData<User> = MutableLiveData()
    val relationship: MutableLiveData<Relationship> = MutableLiveData()
    /**
     * Defaults to false when the handle holds no saved value.
     */
    val isMe: MutableLiveData<Boolean> = handle.getLiveData("isMe", false)
    /**
     * No default is given, so the value stays null until set or restored.
     */
    val isHomeProfileTab: MutableLiveData<Boolean> = handle.getLiveData("isHomeProfileTab")

    //--- Computed properties

    val url: CharSequence
        get() {
            // Each guard below returns an empty string rather than null, so callers get
            // displayable text even with no user loaded.
            if (user.value == null) {
                MyLog.ww("user value is null")
                return ""
            }
            val urlEntity = user.value?.urlEntity
            if (urlEntity == null) {
                MyLog.ww("urlEntity is null")
                return ""
            }

            // A missing expanded URL also yields an empty string, but unlike the two checks above
            // nothing is logged.
            val url = urlEntity.expandedURL ?: return ""
            // The expanded URL serves as both link target and visible text, parsed into a styled
            // CharSequence.
            return Html.fromHtml("""<a href="$url">$url</a>""")
        }
}
