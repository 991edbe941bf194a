package com.fennoria.pf_fediverse.mst_profile

import android.text.Html
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.fennoria.domain.FediverseRelation
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Account

/**
 * The Mastodon profile tab's state. No file held it; written from MstProfileFragment and its
 * presenters and use cases, as the Misskey profile's view model.
 */
class MstProfileFragmentViewModel(handle: SavedStateHandle) : ViewModel() {

    //--- 表示データ類

    val user: MutableLiveData<Account> = MutableLiveData()
    val relationship: MutableLiveData<FediverseRelation> = MutableLiveData()
    /**
     * Backed by the saved state handle so these survive recreation; isMe defaults to false,
     * isHomeProfileTab starts null.
     */
    val isMe: MutableLiveData<Boolean> = handle.getLiveData("isMe", false)
    val isHomeProfileTab: MutableLiveData<Boolean> = handle.getLiveData("isHomeProfileTab")

    /**
     * The user's profile page as a link (text and target both the URL), or empty when no user or
     * no URL is known.
     */
    val url: CharSequence
        get() {
            val url = user.value?.url
            if (url.isNullOrEmpty()) {
                MyLog.ww("url is empty")
                return ""
            }
            @Suppress("DEPRECATION")
            return Html.fromHtml("""<a href="$url">$url</a>""")
        }
}
