/*
 * Holds the navigation drawer's current user in a LiveData and reloads it in the background on
 * request. loadUser fetches the account user on the IO dispatcher and publishes it on the main
 * thread, while the UI observes userWrap and reads banner and profile URLs from it. redraw
 * re-emits the same value so observers render again without a fetch.
 */
package com.fennoria.side_navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceAccountLoader
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavigationDrawerProfileViewModel : ViewModel() {
    private val logger by lazy { MyLogger("[ND.P]") }

    val userWrap = MutableLiveData<UserWrap>()
    /**
     * Returns null when there is no loaded user, when the user has no banner, or when no profile
     * URL can be built for the given instance; otherwise it returns the pair (banner URL, user
     * URL).
     */
    fun getUserBannerImageUrlAndUserUrl(instanceName: InstanceName): Pair<String, String>? {
        userWrap.value?.let { userWrap ->
            val userBannerImageUrl = userWrap.bannerUrl ?: return null
            val userUrl = userWrap.urlGetter(instanceName) ?: return null
            return Pair(userBannerImageUrl, userUrl)
        }
        return null
    }

    // ユーザー情報の再取得 ----------------------------------------------
    fun loadUser(myScreenName: ScreenName, tabAccountIdWIN: AccountIdWIN, accountLoader: ServiceAccountLoader) {
        // A default account id is treated as not authenticated, so nothing is loaded and the
        // current user is kept.
        if (tabAccountIdWIN.isDefaultAccountId) {
            logger.ww("loadUser: not authenticated")
            return
        }

        // 非同期で読み込み
        viewModelScope.launch {
            val user = withContext(Dispatchers.IO) {
                try {
                    val screenNameWIN = myScreenName.withInstance(tabAccountIdWIN.instanceName)
                    accountLoader.loadAccountUser(tabAccountIdWIN, screenNameWIN, null)
                } catch (e: Exception) {
                    logger.ee("loadUser: ${e.message}", e)
                    null
                }
            }

            logger.dd { "loaded[${user?.screenName}]" }
            if (user != null) {
                // viewModelScope runs on the main dispatcher, so the LiveData is set directly here
                // after the IO work finishes.
                userWrap.value = user
            }
        }
    }

    /**
     * MutableLiveData notifies its observers on every set, even when the value is unchanged, so
     * this forces the drawer to render again.
     */
    fun redraw() {
        // 値を再設定
        userWrap.value = userWrap.value
    }
}
