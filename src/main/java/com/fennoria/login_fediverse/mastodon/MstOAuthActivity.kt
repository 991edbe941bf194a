/*
 * Runs Mastodon sign-in through an external browser. onCreate reads the client registration and
 * authorization URL, then opens the browser. The redirect carrying the authorization code arrives
 * in onNewIntent, which exchanges the code for a token, verifies the credentials on the IO
 * dispatcher, stores the account and opens the main screen. A state value held in the view model
 * decides whether onCreate starts the flow, waits for the browser, or re-awaits a running
 * exchange. The running exchange itself sits in a companion-level Deferred, so a recreated
 * activity can await the same result.
 */
package com.fennoria.login_fediverse.mastodon

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.login_fediverse.databinding.ActivityMstOauthBinding
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.entity.CredentialAccount
import mastodon4j.api.entity.auth.AccessToken
import mastodon4j.api.exception.MastodonException
import mastodon4j.api.method.AccountsMethod
import org.koin.android.ext.android.inject

class MstOAuthActivity : AppCompatActivity() {
    companion object {
        /**
         * Request code for the browser launch; onActivityResult only logs it, because the result
         * arrives as a new intent instead.
         */
        private const val REQUEST_BROWSER = 0

        /**
         * Lives in the companion, so it outlives any one activity instance. Non-null means an
         * exchange has started and its result has not been consumed yet. getAccessToken reuses it
         * instead of starting another exchange.
         */
        private var pendingExchange: Deferred<Pair<AccessToken, CredentialAccount>?>? = null

        /**
         * The extra keys "CLIENT_INFO" and "OAUTH_URL" must match the keys onCreate reads on first
         * launch; the client info travels as JSON text.
         */
        fun createIntent(context: Context, clientInfo: MstInstanceClientRegistryInfo, oAuthUrl: String): Intent {
            val intent = Intent(context, MstOAuthActivity::class.java)
            intent.putExtra("CLIENT_INFO", clientInfo.toJsonText())
            intent.putExtra("OAUTH_URL", oAuthUrl)
            return intent
        }
    }

    private lateinit var binding: ActivityMstOauthBinding

    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val activityProvider: ActivityProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    private val viewModel by viewModels<MstOAuthActivityViewModel> {
        SavedStateViewModelFactory(application, this)
    }

    // state
    enum class MyState {
        /**
         * Every path that calls finish() also sets Finished, after the finish() call.
         */
        BeforeRequest, Requested, NewIntentReceived, Finished
    }

    private val logger = MyLogger("[MastodonOAuth]: ")

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // close button を非表示にする
        binding.closeButton.visibility = View.GONE

        val data = intent.data
        logger.ii("uri[$data], state[${viewModel.mState.value}]")
        viewModel.mState.value = MyState.NewIntentReceived

        // リダイレクトでコード付きで返ってくるはず
        if (data != null) {
            if (data.toString().startsWith(flavorConstants.mastodonCallbackUrl)) {
                val code = data.getQueryParameter("code")
                if (code != null) {
                    // Cleared so that getAccessToken starts a new exchange for this code instead
                    // of reusing an older Deferred.
                    pendingExchange = null
                    getAccessToken(code)
                } else {
                    logger.ww("canceled")
                    // A callback without a code parameter is treated as a cancelled authorization.
                    finish()
                    viewModel.mState.value = MyState.Finished
                }
            }
        }
    }

    /**
     * Returns null when no client info is held or when either network call throws
     * MastodonException. It requires clientId and clientSecret to be non-null, because they are
     * unwrapped with !!.
     */
    private suspend fun fetchAccessTokenAndAccountInfoAsync(code: String): Pair<AccessToken, CredentialAccount>? {
        return withContext(Dispatchers.IO) {
            val clientInfo = viewModel.mClientInfo
            logger.dd { "client info[$clientInfo]" }
            if (clientInfo == null) {
                return@withContext null
            }

            val constants = MstConstants
            // This first client has no token, because it only calls the token endpoint.
            val client = MastodonClient.Builder(clientInfo.instanceName, constants.sOkHttpClientBuilder, constants.sGson).build()
            val token = try {
                val appsMethod = client.getApps()
                appsMethod.getAccessToken(
                    clientInfo.clientId!!,
                    clientInfo.clientSecret!!,
                    flavorConstants.mastodonCallbackUrl,
                    code,
                    "authorization_code",
                ).executeAndGetValue()
            } catch (e: MastodonException) {
                logger.ee(e)
                return@withContext null
            }
            // The second client carries the new token, so that verify_credentials returns the
            // account that just authorized.
            val authorizedClient = MastodonClient.Builder(clientInfo.instanceName, constants.sOkHttpClientBuilder, constants.sGson)
                .accessToken(token.accessToken)
                .build()
            val account = try {
                AccountsMethod(authorizedClient).getVerifyCredentials().executeAndGetValue()
            } catch (e: MastodonException) {
                logger.ee(e)
                return@withContext null
            }
            token to account
        }
    }

    /**
     * When pendingExchange is set, code is ignored and the existing Deferred is awaited; that is
     * why onCreate can pass an empty string when it reattaches. The await runs in lifecycleScope,
     * so it stops when this activity is destroyed, while the exchange itself continues in the view
     * model scope.
     */
    private fun getAccessToken(code: String) {
        logger.dd { "start[$code]" }
        // The exchange runs in the view model's scope, so it outlives a recreation of this screen.
        val exchange = pendingExchange ?: viewModel.viewModelScope.async { fetchAccessTokenAndAccountInfoAsync(code) }
        pendingExchange = exchange
        lifecycleScope.launch(Dispatchers.Main) {
            val results = exchange.await()
            // Cleared once consumed, so a later onCreate does not reattach to a result that has
            // already been handled.
            pendingExchange = null
            val (token, account) = results
                ?: run {
                    logger.ww("cannot get access token")
                    Toast.makeText(this@MstOAuthActivity, "cannot get access token", Toast.LENGTH_SHORT).show()
                    finish()
                    viewModel.mState.value = MyState.Finished
                    return@launch
                }

            val accessToken = token.accessToken
            // Non-null here, because the fetch returns null whenever mClientInfo was null when it
            // read it.
            val instanceName = InstanceName(viewModel.mClientInfo!!.instanceName)
            val accountId = AccountId(account.id)
            logger.ii("success: account.id[$accountId], acct[${account.acct}], userName[${account.userName}], instanceName[$instanceName]")

            // 新規アカウントで Mastodon アカウント数が上限に達している場合
            if (accountRepository.getAccountByAccountId(accountId.withInstance(instanceName)) == null) {
                val allPaneAccounts = accountRepository.accounts
                // Counts every Mastodon account in the repository, whatever its instance. For
                // example, with 10 stored, a new account is refused, while signing in again to an
                // account that already exists skips this check.
                val runningAccountCountForTheInstance = allPaneAccounts.count {
                    it.serviceType.isMastodon
                }
                val maxAccountCountPerInstance = 10
                if (runningAccountCountForTheInstance >= maxAccountCountPerInstance) {
                    Toast.makeText(
                        this@MstOAuthActivity,
                        R.string.over_account_count_in_subscription,
                        Toast.LENGTH_LONG,
                    ).show()
                    finish()
                    viewModel.mState.value = MyState.Finished
                    return@launch
                }
            }

            // アカウント情報の追加
            // accountId には AccessToken の userName/acct の @mastodon.example のようなインスタンス情報は入っていないことに注意
            accountRepository.addNewAccount(
                accountId = accountId,
                screenName = ScreenName(account.userName),
                instanceName = instanceName,
                authAccessToken = accessToken,
                authAccessTokenSecret = "",
                authClientKey = "",
                authClientSecret = null,
                serviceType = ServiceType.Mastodon,
            )
            // Records the login with a label for the browser-based Mastodon flow.
            firebaseAnalytics.login("mst.browser")
            logger.dd { "FennoRia start" }
            val intent = activityProvider.createMainActivityIntent(applicationContext)
            // The main screen is started before this activity finishes, so the task never empties
            // between the two.
            startActivity(intent)
            finish()

            viewModel.mState.value = MyState.Finished
        }
    }

    /**
     * The state becomes Requested before the URL check, so it stays Requested even when the URL is
     * null or no browser exists.
     */
    private fun startOAuthWithExternalBrowser() {
        try {
            viewModel.mState.value = MyState.Requested
            if (viewModel.mOAuthUrl == null) {
                logger.ee("OAUTH_URL is null")
                return
            }
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.mOAuthUrl)), REQUEST_BROWSER)
        } catch (e: ActivityNotFoundException) {
            // Only a toast is shown; the activity stays open with its close button.
            Toast.makeText(this, "Please install browser first...", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.dd { "OAuthActivity.onActivityResult[$requestCode][${viewModel.mState.value}]" }
        // The authorization result is not taken from here; the code comes back through
        // onNewIntent.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both calls run before super.onCreate, so the theme is in place before the layout is
        // inflated.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)
        super.onCreate(savedInstanceState)
        binding = ActivityMstOauthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("state[${viewModel.mState.value}]")

        //
        // ツールバーがないので閉じるボタンの用意
        //
        binding.closeButton.setOnClickListener {
            finish()
        }

        //
        // restore info
        //
        if (savedInstanceState != null) {
            logger.dd { "savedInstanceState is not null" }
            // 保存していたものを復元しておく
            viewModel.mClientInfo = MstInstanceClientRegistryInfo.fromJson(savedInstanceState.getString("mClientInfo"))
            logger.ii("CLIENT_INFO[${viewModel.mClientInfo}], OAUTH_URL[${viewModel.mOAuthUrl}]")
        }

        //
        // OAuth 中のはず: 何もせずに戻る
        //
        if (viewModel.mState.value == MyState.Requested) {
            logger.ii("restore oauth")
            return
        }
        // The token exchange is still running, so only its result is awaited again.
        if (viewModel.mState.value == MyState.NewIntentReceived && pendingExchange != null) {
            logger.ii("restore token exchange")
            getAccessToken("")
            return
        }

        logger.dd { "no saved oauth" }

        //
        // 初期起動
        //
        intent?.let {
            // Reached on a fresh start, or after recreation in any state other than the two
            // handled above.
            viewModel.mClientInfo = MstInstanceClientRegistryInfo.fromJson(it.getStringExtra("CLIENT_INFO"))
            viewModel.mOAuthUrl = it.getStringExtra("OAUTH_URL")
            logger.ii("CLIENT_INFO[${viewModel.mClientInfo}], OAUTH_URL[${viewModel.mOAuthUrl}]")
        }

        //
        // 外部ブラウザで OAuth 処理させる
        //
        if (viewModel.mClientInfo != null) {
            if (viewModel.mOAuthUrl != null) {
                logger.dd { "startOAuthWithExternalBrowser" }
                startOAuthWithExternalBrowser()
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("state[${viewModel.mState.value}]")
    }

    override fun onResume() {
        super.onResume()
        logger.ii("state[${viewModel.mState.value}]")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("state[${viewModel.mState.value}]")

        // Only the client info is written to the bundle; null is stored when none is held.
        outState.putString("mClientInfo", viewModel.mClientInfo?.toJsonText())
    }
}
