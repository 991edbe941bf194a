/*
 * Loads a Mastodon user profile as a UserWrap, using a JSON cache file when one exists and
 * otherwise fetching it from the server. loadAccountUser finds the stored account and its client,
 * then reads the cache file that makeMastodonAccountDataStore names. Only when that file is
 * missing or fails to parse does it call lookupUserWithVersionCheck, which picks an API call based
 * on the server version. Fetched JSON is written back to the same file, but only when the chosen
 * API path returned it.
 */
package com.fennoria.core_fediverse.util

import com.fennoria.auth_api.AccountRepository
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.MastodonExceptionToMessageConverter
import com.fennoria.core_fediverse.MastodonObjectFactory
import com.fennoria.core_fediverse.toUserWrap
import com.fennoria.core_fediverse.loadMstInstanceInfoAsyncOrThrow
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceAccountLoader
import com.fennoria.shared_core.util.getVersionLong
import com.fennoria.shared_core.util.isCalckeyInstance
import com.fennoria.shared_core.repository.AccountCacheFileDataStore
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MastodonAccountLoader(private val logger: MyLogger) : ServiceAccountLoader, KoinComponent {
    private val accountRepository: AccountRepository by inject()
    /**
     * Every cache file is stored under this one fixed account id, so a cache entry is told apart
     * only by its filename, which comes from the looked-up screen name and not from the signed-in
     * account.
     */
    private val mAccountToSaveCacheFile = AccountId("0")

    override suspend fun loadAccountUser(
        accountIdWIN: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        callbackBeforeFetch: (suspend (ScreenNameWIN) -> Unit)?,
    ): UserWrap? {
        // Returns null without touching the cache or the network when no stored account matches
        // accountIdWIN.
        val account = accountRepository.getAccountByAccountId(accountIdWIN)
            ?: return null
        // The !! throws outside both try blocks, so a missing client reaches the caller as an
        // exception rather than a null result.
        val client = Mastodon4jUtil.getMastodonClient(account, logger)!!
        val dataStore = makeMastodonAccountDataStore(screenNameWIN)
        val cachedJsonString = dataStore.loadAsString()
        // A cached file means no network fetch. If parsing it fails, the user is fetched and the
        // cache file is rewritten.
        return cachedJsonString?.let {
            try {
                val rawUser = client.serializer.fromJson(cachedJsonString, Account::class.java)
                rawUser.toUserWrap
            } catch (e: Throwable) {
                logger.ee(e)
                null
            }
        } ?: run {
            logger.ww("no json file:${dataStore.cacheFilename}, fetch start.")
            try {
                callbackBeforeFetch?.invoke(screenNameWIN)
                logger.dd { "fetch start for @$screenNameWIN" }
                val lookupAcct = screenNameWIN.toAcct
                // Comparing acct forms lets the Calckey branch tell when the lookup is for the
                // signed-in user, for example looking up the account's own screen name gives true.
                val isMe = (screenNameWIN.toAcct == account.screenNameWIN.toAcct)
                val instanceName = InstanceName(client.instanceName)
                // json comes back null from the search fallback, so users found that way are never
                // cached and are fetched again on each call.
                val (user, json) = lookupUserWithVersionCheck(lookupAcct, client, instanceName, isMe)
                logger.dd { "fetch done: ${json?.length}" }
                if (json != null) {
                    // json を cache に保存
                    dataStore.saveAsString(json)
                }
                user.toUserWrap
            } catch (e: Exception) {
                // Any Exception from callbackBeforeFetch, the instance info load or the lookup
                // ends up here and becomes a null result after logging.
                if (e is MastodonException) {
                    logger.ee(MastodonExceptionToMessageConverter.makeMastodonExceptionReadableText("client of ${client.instanceName}", e).toString())
                } else {
                    logger.ee(e)
                }
                logger.ee("cannot fetch account info for @$screenNameWIN", e)
                null
            }
        }
    }

    private suspend fun lookupUserWithVersionCheck(
        acct: String,
        client: MastodonClient,
        instanceName: InstanceName,
        isMe: Boolean
    ): Pair<Account, String?> {
        // A failure to load instance info is logged and rethrown, so the caller's catch turns it
        // into null.
        val instance = try {
            loadMstInstanceInfoAsyncOrThrow(instanceName, logger, false)
        } catch (e: Exception) {
            logger.ee(e)
            throw e
        }
        val instanceVersionLong = instance.getVersionLong()
        logger.dd { "$instanceName, => instanceVersionLong=$instanceVersionLong" }
        // Versions are compared as single long values, so 3.4.0 or later uses accounts/lookup and
        // anything older takes one of the fallbacks.
        return if (instanceVersionLong >= Mastodon4jUtil.getInstanceVersionLong("3.4.0")) {
            // 3.4.0 以降は accounts/lookup で取得する
            var json: String? = null
            // doOnJson captures the raw response body so the caller can save it to the cache
            // unchanged.
            val account = client.accounts.lookup(acct)
                .doOnJson { jsonPassed, _ -> json = jsonPassed }
                .executeAndGetValue()
            Pair(account, json)
        } else {
            // calckeyなら自分自身のユーザーに対する検索に限っては verifyCredentials()を使う
            if (instance.isCalckeyInstance() && isMe) {
                var json: String? = null
                // credentialAccount is only logged; the returned account is rebuilt from the
                // captured raw JSON, so the cached text and the returned object match.
                val credentialAccount = client.accounts.verifyCredentials
                    .doOnJson { jsonPassed, _ -> json = jsonPassed }
                    .executeAndGetValue()
                logger.dd { "credentialAccount: ${credentialAccount.acct}, id=${credentialAccount.id}" }
                if (json == null) throw MastodonException("user not found: $acct")
                val account = MastodonObjectFactory(logger).createUser(json!!)
                logger.dd { "account: ${account.acct}, id=${account.id}" }
                Pair(account, json)
            } else {
                var json: String? = null
                // The search asks for one resolved result, and the first hit is taken as the user;
                // its JSON is captured but not returned.
                val accountList = client.accounts.search(acct, 1, true)
                    .doOnJson { jsonPassed, _ -> json = jsonPassed }
                    .executeAndGetValue()
                if (accountList.isEmpty()) throw MastodonException("user not found: $acct")
                Pair(accountList.first(), null)
            }
        }
    }

    // ユーザー情報の取得結果を保持するファイルのデータストアを生成
    fun makeMastodonAccountDataStore(screenNameWIN: ScreenNameWIN): AccountCacheFileDataStore {
        val screenName = screenNameWIN.screenName
        val instanceName = screenNameWIN.instanceName
        // For example, screen name u1 on instance host1 gives mst_profile_u1_host1.json.
        val cacheFilename = "mst_profile_${screenName}_$instanceName.json"
        return AccountCacheFileDataStore(mAccountToSaveCacheFile, cacheFilename)
    }
}
