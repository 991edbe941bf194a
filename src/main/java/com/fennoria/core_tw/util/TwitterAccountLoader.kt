/*
 * Loads one account's Twitter user by screen name through the GraphQL user repository and returns
 * it as a UserWrap for the shared account-loader interface.
 */
package com.fennoria.core_tw.util

import com.fennoria.core_tw.repository.TwGraphQLUserByScreenNameRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceAccountLoader
import com.fennoria.shared_core.util.orMainAccountId
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.TwitterException

class TwitterAccountLoader(private val logger: MyLogger) : ServiceAccountLoader {
    override suspend fun loadAccountUser(
        accountIdWin: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        onStartAPI: (suspend (ScreenNameWIN) -> Unit)?
    ): UserWrap? {
        val repository = TwGraphQLUserByScreenNameRepository(
            accountId = accountIdWin.accountId.orMainAccountId(),
            logger = logger,
            screenName = screenNameWIN.screenName.rawValue,
        )
        // Registered before loading so it is in place for the repository's API call. A null
        // onStartAPI makes it a no-op.
        repository.setBeforeAPICallListener {
            onStartAPI?.invoke(screenNameWIN)
        }
        try {
            val userInfo = withContext(Dispatchers.IO) {
                repository.loadAsync(onlyRefreshCache = false)
            }
            return userInfo.getToUserWrap()
        } catch (e: TwitterException) {
            // Only TwitterException is caught, logged and turned into a null result, so any other
            // exception reaches the caller.
            logger.e(e)
        }
        return null
    }
}
