/*
 * Keeps the signed-in Twitter user for the drawer as LiveData. loadUser first looks the screen
 * name up in DBCache and publishes a hit right away on the calling thread. On a miss it loads
 * through TwProfileRepository in viewModelScope and publishes only a non-null result. The banner
 * pair and redraw both read the current value.
 */
package com.fennoria.side_navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.repository.TwProfileRepository
import com.fennoria.db_api.DBCache
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import twitter4j.User

class NavigationDrawerTwitterViewModel : ViewModel() {
    val logger by lazy { MyLogger("[ND.T]") }

    /**
     * Returns null when no user is loaded or the user has neither banner URL; otherwise returns
     * the banner URL and a profile URL built from the screen name.
     */
    fun getUserBannerImageUrlAndUserUrl(): Pair<String, String>? {
        val user = user.value ?: return null
        val bannerUrl = user.profileBanner1500x500URL
            ?: user.profileBannerIPadRetinaURL
            ?: return null
        return Pair(bannerUrl, TwitterUrlUtil.createTwitterUserUrl(user.screenName))
    }

    val user = MutableLiveData<User>()

    fun loadUser(myScreenName: ScreenName) {
        // A null cache result is cast to User? and sends loading down the asynchronous path.
        val loadedUser = DBCache.sUserCacheByScreenName.d(myScreenName) as User?
        if (loadedUser == null) {
            // 非同期データ取得
            viewModelScope.launch {
                val loaded = TwProfileRepository().loadAsync(myScreenName)
                logger.dd("loaded[${loaded?.screenName}]")
                // A null result keeps the previous user rather than clearing it.
                if (loaded != null) {
                    user.value = loaded
                }
            }
        } else {
            // 同期取得
            user.value = loadedUser
        }
    }

    fun redraw() {
        // Assigning the same value still notifies observers, forcing a redraw with the unchanged
        // user.
        user.value = user.value
    }
}
