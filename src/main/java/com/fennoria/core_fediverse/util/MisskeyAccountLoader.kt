/*
 * Loads a Misskey user's profile for an account, reading a per-user JSON cache file first and
 * going to the server only when that file is missing or cannot be parsed.
 * makeMisskeyAccountDataStore names the cache file, showMkyUser fetches the user together with the
 * raw response JSON, and loadAccountUser combines the two. After a fetch it writes the raw JSON
 * back to the cache, so a later call can parse it again with MisskeyObjectFactory.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.core_fediverse.MisskeyExceptionToMessageConverter
import com.fennoria.core_fediverse.MisskeyObjectFactory
import com.fennoria.core_fediverse.getToUserWrap
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceAccountLoader
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.api.request.users.UsersShowSingleRequest
import misskey4j.entity.User

class MisskeyAccountLoader(private val logger: MyLogger) : ServiceAccountLoader {

    /**
     * One fixed AccountId is used for every cache file, so files differ only by the screen name
     * and instance name in the file name, and a given user maps to the same file whichever account
     * asks.
     */
    @Suppress("PrivatePropertyName")
    private val mAccountToSaveCacheFile = AccountId("0")

    fun makeMisskeyAccountDataStore(
        screenNameWIN: ScreenNameWIN,
    ): AccountCacheFileDataStore {
        val screenName = screenNameWIN.screenName
        val instanceName = screenNameWIN.instanceName
        return AccountCacheFileDataStore(
            mAccountToSaveCacheFile,
            "mky_profile_${screenName}_$instanceName.json"
        )
    }

    private fun showMkyUser(name: ScreenName, misskey: Misskey): Pair<User, String?> {
        val request = UsersShowSingleRequest.builder()
            .username(name.rawValue)
            .build()
        val response = misskey.users().show(request)
        val user = response.get()
        // The raw JSON is returned with the parsed user because that text, not the user object, is
        // what gets written to the cache.
        return user to response.json
    }

    override suspend fun loadAccountUser(
        accountIdWIN: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        onFetchStart: (suspend (ScreenNameWIN) -> Unit)?,
    ): UserWrap? {
        // Created before the cache is read and outside the try, so an account with no client
        // throws MisskeyException out of this method even when a cached profile exists.
        val misskey = Misskey4jUtil.getMisskeyInstance(accountIdWIN, logger)
        val accountsStore = makeMisskeyAccountDataStore(screenNameWIN)
        val strJson = accountsStore.loadAsString()
        // If a cache file exists, its parsed user is returned. If parsing fails, the user is
        // fetched from the network and the cache file is rewritten.
        if (strJson != null) {
            val cachedUser = runCatching {
                MisskeyObjectFactory(logger).createUser(strJson).getToUserWrap()
            }.onFailure {
                // The parse error is only logged and cachedUser becomes null; the file is not
                // deleted here.
                logger.e(it)
            }.getOrNull()
            if (cachedUser != null) {
                return cachedUser
            }
        } else {
            logger.ww("no json file:${accountsStore.cacheFilename}, fetch start.")
        }

        try {
            // 取得開始を通知
            if (onFetchStart != null) {
                // Called only when no usable cache file exists and a network fetch is about to start.
                onFetchStart(screenNameWIN)
            }

            // fetch user
            logger.dd { "fetch start for @$screenNameWIN" }
            val userAndRawJson = showMkyUser(screenNameWIN.screenName, misskey)
            logger.dd { "fetch done: ${userAndRawJson.second?.length}" }
            // When the response carries no raw JSON, the user is still returned but nothing is
            // cached, so the next call fetches again.
            userAndRawJson.second?.let {
                accountsStore.saveAsString(it)
            }
            return userAndRawJson.first.getToUserWrap()
        } catch (e: MisskeyException) {
            val readableText = MisskeyExceptionToMessageConverter.makeMisskeyExceptionReadableText(
                "client of ${misskey.host}", e
            )
            logger.ee(readableText.toString())
            logger.ee("cannot fetch account info for @$screenNameWIN", e)
        }
        return null
    }
}
