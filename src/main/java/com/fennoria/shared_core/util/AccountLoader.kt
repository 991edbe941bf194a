/*
 * Loads user details for the stored accounts whose service types were requested, handing each
 * account to a per-service loader obtained from the injected ServiceFunctionProvider. Results
 * build up in one shared map keyed by account id. loadAsync filters the accounts and loads them
 * one by one on the IO dispatcher. Before each load it sets a progress prefix, which onStartAPI
 * reads whenever a service loader reports that an API call is starting, and shows it in a dialog
 * and/or callback on the main thread. It also resolves a current-or-first account per service
 * type.
 */
package com.fennoria.shared_core.util

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.ServiceFunctionProvider
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class AccountLoader(
    private val logger: MyLogger,
    private val contextForProgressDialog: Context?,
    private val onStartAPICallback: ((loadingMessage: String) -> Unit)? = null
) : KoinComponent {
    private val accountRepository : AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()
    /**
     * The logger is passed as an injection parameter so the provider is built with this loader's
     * logger.
     */
    private val serviceFunctionProvider: ServiceFunctionProvider by inject { parametersOf(logger) }

    /**
     * Never cleared, so entries from earlier loadAsync calls remain, and every Result shares this
     * same map instance.
     */
    private val mUserWrapMap = HashMap<String, UserWrap>()

    /**
     * For example, if the main account is Misskey and type is Mastodon, this returns the first
     * Mastodon account in repository order, or null if there is none.
     */
    private fun getCurrentOrFirstAccount(type: ServiceType): TPAccount? {
        val accounts = accountRepository.accounts
        val mainAccountIdWIN = accountProvider.mainAccountIdWIN
        val account = accounts.firstOrNull { it.accountIdWIN == mainAccountIdWIN }

        // メインアカウントが該当すればそれを、なければ該当する最初のアカウントを返す
        return if (account?.serviceType == type) {
            account
        } else {
            accounts.firstOrNull { it.serviceType == type }
        }
    }

    val currentOrFirstBlueskyAccount
        get() = getCurrentOrFirstAccount(ServiceType.Bluesky)

    val currentOrFirstMastodonAccount
        get() = getCurrentOrFirstAccount(ServiceType.Mastodon)

    val currentOrFirstMisskeyAccount
        get() = getCurrentOrFirstAccount(ServiceType.Misskey)

    val currentOrFirstTaittsuuAccount
        get() = getCurrentOrFirstAccount(ServiceType.Taittsuu)

    data class Result(
        val accounts: List<TPAccount>,
        val userWrapMap: HashMap<String, UserWrap>
    ) {
        val sizes: String
            get() = "accounts:" + accounts.size + ", userWrap[" + userWrapMap.size
    }

    /**
     * A null id always falls back to Misskey, whatever services the caller uses.
     */
    fun loadAccountByAccountIdWIN(accountIdWIN: AccountIdWIN?): TPAccount? {
        return if (accountIdWIN == null) {
            // 現在または最初の Misskey アカウントを返す
            currentOrFirstMisskeyAccount
        } else {
            accountRepository.getAccountByAccountId(accountIdWIN)
        }
    }

    private val mProgressDialogSupport = ProgressDialogSupport()
    /**
     * Written before each account is loaded and read by onStartAPI, so the message shows the
     * current account's position.
     */
    private var loadingMessagePrefix = ""

    suspend fun loadAsync(
        accountList: List<TPAccount>? = null,
        serviceTypes: List<ServiceType>
    ): Result {
        // The finally block closes the dialog even when loading throws, is cancelled, or fails on
        // an empty account list.
        try {
            return loadAsyncIn(accountList, serviceTypes)
        } finally {
            // 成否にかかわらず進捗ダイアログを閉じる
            withContext(Dispatchers.Main) {
                mProgressDialogSupport.close()
            }
        }
    }

    private suspend fun loadAsyncIn(
        accountList: List<TPAccount>? = null,
        serviceTypes: List<ServiceType>
    ): Result {

        // Only null falls back to the repository, so an explicitly empty list still reaches the
        // empty check and throws.
        val tpAccounts = accountList ?: accountRepository.accounts

        logger.dd { "accounts: ${tpAccounts.size}, serviceTypes: $serviceTypes" }

        // アカウントなし？
        if (tpAccounts.isEmpty()) {
            throw IllegalStateException("アカウント一覧がありません")
        }

        val useTwitter = serviceTypes.contains(ServiceType.Twitter)
        val useMastodon = serviceTypes.contains(ServiceType.Mastodon)
        val useMisskey = serviceTypes.contains(ServiceType.Misskey)
        val useTaittsuu = serviceTypes.contains(ServiceType.Taittsuu)
        val useBluesky = serviceTypes.contains(ServiceType.Bluesky)

        // Keeps an account only if its service type was requested; with three accounts of which
        // one is Mastodon and serviceTypes [Mastodon], one remains.
        val filteredSelectableAccounts = tpAccounts.filter {
            (it.serviceType.isTwitter && useTwitter)
                    || (it.serviceType.isMastodon && useMastodon)
                    || (it.serviceType.isMisskey && useMisskey)
                    || (it.serviceType.isTaittsuu && useTaittsuu)
                    || (it.serviceType.isBluesky && useBluesky)
        }

        logger.dd { "filtered accounts: ${tpAccounts.size}->${filteredSelectableAccounts.size}, serviceTypes: $serviceTypes" }

        // Accounts load sequentially, and each progress update hops to Main from inside this IO
        // block.
        withContext(Dispatchers.IO) {
            // それぞれのアカウントのユーザー情報を取得する
            filteredSelectableAccounts.forEachIndexed { index, it ->
                loadingMessagePrefix = "Loading... ${index + 1}/${filteredSelectableAccounts.size}"

                val userWrap = loadUserWrap(it.accountIdWIN, it.screenNameWIN, it.serviceType)
                // Null results, from unsupported services or loaders that return nothing, add no
                // entry, so the map can hold fewer entries than the account list.
                if (userWrap != null) {
                    mUserWrapMap[it.accountId.rawValue] = userWrap
                }
            }
        }
        logger.dd { "done" }

        return Result(filteredSelectableAccounts, mUserWrapMap)
    }

    private suspend fun onStartAPI(screenNameWIN: ScreenNameWIN) {
        // When neither a dialog context nor a callback exists, the switch to the main thread is
        // skipped.
        if (contextForProgressDialog != null || onStartAPICallback != null) {
            withContext(Dispatchers.Main) {
                // Twitter names are shown bare, while other services use the acct form, which
                // includes the instance.
                val screenName =  if (screenNameWIN.instanceName.isTwitter) {
                    screenNameWIN.screenName.rawValue
                } else {
                    screenNameWIN.toAcct
                }
                val message = "$loadingMessagePrefix (@$screenName)"

                // 進捗ダイアログ更新
                if (contextForProgressDialog != null) {
                    mProgressDialogSupport.showOrSetMessage(contextForProgressDialog, message)
                }

                // コールバックあり
                onStartAPICallback?.invoke(message)
            }
        }
    }

    suspend fun loadUserWrap(
        accountIdWIN: AccountIdWIN,
        screenNameWIN: ScreenNameWIN,
        serviceType: ServiceType
    ): UserWrap? {
        val accountLoader = serviceFunctionProvider.getServiceAccountLoader(serviceType)
        // Services with no loader are logged as errors and yield null rather than throwing.
        if (accountLoader == null) {
            logger.ee("not supported: $serviceType")
            return null
        }
        // The service loader calls this lambda with a screen name when it starts an API request,
        // which drives the progress message.
        return accountLoader.loadAccountUser(accountIdWIN, screenNameWIN) {
            onStartAPI(it)
        }
    }
}
