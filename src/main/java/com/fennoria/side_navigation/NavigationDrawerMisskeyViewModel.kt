/*
 * Keeps the Misskey user shown in the navigation drawer as LiveData and derives a
 * banner-and-profile-link pair from it. loadUser fetches the user in viewModelScope through
 * MkyUserRepository and publishes only a non-null result, so a failed load keeps the previous
 * user. redraw publishes the current value again so observers run once more.
 */
package com.fennoria.side_navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.repository.MkyUserRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.domain_fediverse.getScreenNameWithHost
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import misskey4j.entity.User

class NavigationDrawerMisskeyViewModel : ViewModel() {
    val logger by lazy { MyLogger("[ND.M]") }

    /**
     * Returns null until a user is loaded or when that user has no banner; otherwise the banner
     * URL comes first and the profile URL second.
     */
    fun getUserBannerImageUrlAndUserUrl(instanceName: InstanceName): Pair<String, String>? {
        val user = user.value ?: return null
        val bannerUrl = user.bannerUrl ?: return null
        return Pair(bannerUrl, user.actualUrl(instanceName))
    }

    val user = MutableLiveData<User>()

    fun loadUser(tabAccountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            // A default account id skips loading entirely, leaving user as it was.
            if (tabAccountIdWIN.isNotDefaultAccountId()) {
                // mky
                val loaded = MkyUserRepository(logger, tabAccountIdWIN).getAsync(tabAccountIdWIN.accountId.value)
                logger.dd("loaded[${loaded?.getScreenNameWithHost()}]")
                if (loaded != null) {
                    user.value = loaded
                }
            }
        }
    }

    fun redraw() {
        // Assigning the same value still notifies active observers, so they redraw with the
        // unchanged user.
        user.value = user.value
    }
}
