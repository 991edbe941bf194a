/*
 * Loads a Bluesky user profile for a screen name, preferring a JSON file cached on disk and
 * falling back to a getProfile API call whose raw JSON is then written to that file.
 * loadAccountUser runs the work through Bsky4JUtil.executeWithAutoRetry with a client for the
 * given account and turns any exception that escapes into null. Cache files are keyed only by
 * screen name and instance name, under one fixed account id. The two showBskyUser overloads differ
 * only in whether the actor is given as a screen name or as a raw DID string.
 */
package com.fennoria.core_bsky.repository

import com.fennoria.core_bsky.BlueskyClient
import com.fennoria.core_bsky.BlueskyExceptionToMessageConverter
import com.fennoria.core_bsky.BlueskyObjectFactory
import com.fennoria.core_bsky.Bsky4JUtil
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceAccountLoader
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetProfileRequest
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed

class BlueskyAccountLoader(private val logger: MyLogger) : ServiceAccountLoader {

    /**
     * Every cache file is stored under this one id, whichever account is doing the loading, so
     * accounts share cached profiles.
     */
    private val mAccountToSaveCacheFile: AccountId = AccountId("0")

    private suspend fun loadBlueskyAccountUser(
        client: BlueskyClient,
        win: ScreenNameWIN,
        onStartAPI: (suspend (screenNameWin: ScreenNameWIN) -> Unit)?,
    ): UserWrap? {

        val store = makeBlueskyAccountDataStore(win)
        var jsonString: String? = null
        // When this is null, the cache step is skipped and the API path below runs.
        jsonString = store.loadAsString()


        // 既にJSON文字列が保存されていれば、それをパースする
        if (jsonString != null) {
            // A cached file that fails to parse is fetched again below, and the file rewritten.
            try {
                val apiResponse = BlueskyObjectFactory(logger).createUserDetailed(jsonString)

                // 取得成功
                return apiResponse.toUserWrap
            } catch (e: Throwable) {
                logger.e(e)
            }
        }

        // This is also reached after a cached file failed to parse, even though the message says
        // no file exists.
        logger.ww("no json file:" + store.cacheFilename + ", fetch start.")
        try {
            // Called only when no usable cache file exists, just before the network fetch.
            onStartAPI?.invoke(win)

            // ユーザ情報を取得する
            logger.dd { "fetch start for @$win" }
            val screenName = win.screenName
            val (userResponse, userResponseJsonString) = showBskyUser(screenName, client)

            logger.dd { "fetch done: ${userResponseJsonString?.length}" }
            // Without raw JSON nothing is cached, so the next call for this screen name fetches
            // again.
            if (userResponseJsonString != null) {
                store.saveAsString(userResponseJsonString)
            }
            return userResponse.toUserWrap
        } catch (e: Exception) {
            logger.ee(BlueskyExceptionToMessageConverter.makeExceptionReadableText("client", e).toString())

            // 取得できなかった場合
            logger.ee("cannot fetch account info for @$win", e)
        }

        return null
    }

    private fun makeBlueskyAccountDataStore(win: ScreenNameWIN): AccountCacheFileDataStore {
        val screenName = win.screenName
        val instanceName = win.instanceName
        // For screen name alice on instance bsky.social this gives
        // bsky_profile_alice_bsky.social.json.
        val filename = "bsky_profile_" + screenName + "_" + instanceName + ".json"
        return AccountCacheFileDataStore(mAccountToSaveCacheFile, filename)
    }


    override suspend fun loadAccountUser(
        accountWin: AccountIdWIN,
        screenNameWin: ScreenNameWIN,
        onStartAPI: (suspend (screenNameWin: ScreenNameWIN) -> Unit)?
    ): UserWrap? {
        // Any exception escaping the retry helper is logged and mapped to null, so callers only
        // have to check for null.
        return try {
            Bsky4JUtil.executeWithAutoRetry(accountWin, logger) { bskyClient ->
                loadBlueskyAccountUser(bskyClient, screenNameWin, onStartAPI)
            }
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }

    suspend fun showBskyUser(
        name: ScreenName,
        client: BlueskyClient
    ): Pair<ActorDefsProfileViewDetailed, String?> {
        val apiResponse = LastBlueskyRequestDelegate(logger).withProfile("/b/getProfile", "getProfile") {
            // The request targets the client's instance URI; the instance name of the screen
            // name only affects the cache filename.
            client.bluesky.actor().getProfile(
                request = ActorGetProfileRequest(client.authProvider).also {
                    it.actor = name.rawValue
                }
            )
        }
        // The raw JSON may be null; loadBlueskyAccountUser then returns the profile without
        // caching it.
        return Pair(apiResponse.data, apiResponse.json)
    }

    /**
     * Uses the same request labels as the screen-name overload, and nothing here reads or writes
     * the cache.
     */
    suspend fun showBskyUser(
        did: String,
        client: BlueskyClient
    ): Pair<ActorDefsProfileViewDetailed, String?> {
        val apiResponse = LastBlueskyRequestDelegate(logger).withProfile("/b/getProfile", "getProfile") {
            client.bluesky.actor().getProfile(
                request = ActorGetProfileRequest(client.authProvider).also {
                    it.actor = did
                }
            )
        }
        return Pair(apiResponse.data, apiResponse.json)
    }
}
