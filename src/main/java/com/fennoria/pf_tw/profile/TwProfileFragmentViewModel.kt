/*
 * Holds the state of a Twitter profile screen: the loaded user and relationship as LiveData, plus
 * the isHomeProfileTab and isMe flags read through the SavedStateHandle. onCreate must run before
 * logger, reload, targetUserScreenName or any use of the two activity view models, because those
 * lateinit fields are set only there. loadProfileCache and reload each launch work in
 * viewModelScope. A finished reload posts the user and then signals an unread-count update. url
 * turns the user's expanded profile URL into a clickable link.
 */
package com.fennoria.pf_tw.profile

import android.text.Html
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.profile.usecase.TwProfileCacheFileLoader
import com.fennoria.pf_tw.profile.usecase.TwProfileLoader
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import twitter4j.Relationship
import twitter4j.User

class TwProfileFragmentViewModel(handle: SavedStateHandle): ViewModel() {
    /**
     * Lazy, so the first access must come after onCreate, or reading the lateinit field throws.
     */
    val logger by lazy {
        pagerFragmentViewModel.logger
    }
    val user = MutableLiveData<User>()
    val relationship = MutableLiveData<Relationship>()
    /**
     * No default is given, so value can be null until something stores the flag.
     */
    val isHomeProfileTab = handle.getLiveData<Boolean>("isHomeProfileTab")
    val isMe = handle.getLiveData("isMe", false)

    lateinit var pagerFragmentViewModel: PagerFragmentViewModelImpl
        private set
    lateinit var mainActivityViewModel: MainActivityViewModelImpl
        private set

    fun onCreate(
        pagerFragmentViewModel: PagerFragmentViewModelImpl,
        mainActivityViewModel: MainActivityViewModelImpl,
    ) {
        this.pagerFragmentViewModel = pagerFragmentViewModel
        this.mainActivityViewModel = mainActivityViewModel
    }

    fun loadProfileCache() {
        viewModelScope.launch {
            TwProfileCacheFileLoader(this@TwProfileFragmentViewModel).startAsync()
        }
    }

    fun reload() {
        viewModelScope.launch { reloadIn() }
    }

    private suspend fun reloadIn() {
        // A null result ends the reload without posting a user or signalling the unread count.
        val loadedUser = TwProfileLoader(this).loadAsync() ?: return
        logger.dd { "loaded[@${loadedUser.screenName}=${loadedUser.id}]" }
        user.postValue(loadedUser)
        // 未読数の更新を通知する
        mainActivityViewModel.unreadCountUpdated.call()
    }

    val targetUserScreenName: String? get() {
        // The pane's own screen-name parameter wins, then the tab account's screen name is used;
        // the result is null when neither is set.
        return pagerFragmentViewModel.paneInfo.param.screenName?.rawValue ?: pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue
    }

    val url: CharSequence get() {
        if (user.value == null) {
            MyLog.ww("user value is null")
            return ""
        }
        user.value?.urlEntity ?: return "".also { MyLog.ww("urlEntity is null") }
        val url = user.value?.urlEntity?.expandedURL
        if (url == null) {
            return ""
        }
        // The same expanded URL becomes both href and link text; each missing piece before this
        // returns an empty string instead.
        return Html.fromHtml("<a href=\"$url\">$url</a>")
    }
}
