/*
 * Holds the drawer's user as LiveData. loadUser fetches the account on viewModelScope and stores
 * it in user. redraw re-emits the current value so observers render again.
 * getUserBannerImageUrlAndUserUrl reads the latest value synchronously. user stays null until a
 * load succeeds.
 */
package com.fennoria.side_navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.core.repository.MstUserRepository
import com.fennoria.domain.AccountIdWIN
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account

class NavigationDrawerMastodonViewModel : ViewModel() {
    private val logger: MyLogger by lazy { MyLogger("[ND.M]") }

    /**
     * Starts empty. A skipped or failed load never clears a value already set.
     */
    val user: MutableLiveData<Account?> = MutableLiveData()

    fun loadUser(tabAccountIdWIN: AccountIdWIN) {
        viewModelScope.launch {
            // A default account id loads nothing, and user keeps its current value.
            if (!tabAccountIdWIN.isNotDefaultAccountId()) {
                return@launch
            }

            val repo = MstUserRepository(logger, tabAccountIdWIN)

            val userId = tabAccountIdWIN.accountId.value
            val userData = repo.getAsync(userId)
            logger.dd("loaded[${userData?.acct}]")
            // A null result is ignored, so the drawer keeps showing the last loaded account
            // instead of the empty state.
            if (userData != null) {
                user.value = userData
            }
        }
    }

    fun redraw() {
        // 現在の値を再通知
        user.value = user.value
    }

    fun getUserBannerImageUrlAndUserUrl(): Pair<String, String>? {
        val u = user.value
        if (u == null) {
            return null
        }
        // Returns the header image URL first and the profile URL second, or null before any user
        // has loaded.
        return Pair(u.header, u.url)
    }
}
