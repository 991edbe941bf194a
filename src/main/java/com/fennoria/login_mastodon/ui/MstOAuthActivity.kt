/*
 * Runs Mastodon OAuth login in an external browser, then turns the returned authorization code
 * into a stored account. onCreate reads the client registration and authorization URL from the
 * launching intent and opens the browser. When the callback URI comes back through onNewIntent,
 * getAccessToken exchanges the code for a token and verifies the credentials off the main thread.
 * It then applies the account limit, saves the account and opens the main screen. The ViewModel's
 * state and the companion's pendingExchange let a recreated activity resume waiting instead of
 * starting over.
 */
package com.fennoria.login_mastodon.ui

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
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.login_mastodon.R
import com.fennoria.login_mastodon.databinding.ActivityMstOauthBinding
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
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

class MstOAuthActivity: AppCompatActivity() {
    /**
     * Login progress kept in the ViewModel so it survives recreation: Requested while the browser
     * is open, NewIntentReceived once the callback arrives, Finished when the activity has closed
     * itself.
     */
    enum class MyState {
        BeforeRequest, Requested, NewIntentReceived, Finished
    }

    private lateinit var binding: ActivityMstOauthBinding

    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val activityProvider: ActivityProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    // ViewModel
    private val viewModel: MstOAuthActivityViewModel by viewModels {
        // The factory gives the ViewModel a SavedStateHandle, so its fields outlive configuration
        // changes.
        SavedStateViewModelFactory(application, this)
    }

    // log
    private val logger = MyLogger("[MastodonOAuth]: ")

    /**
     * Runs on the IO dispatcher and returns null on any step that fails: missing client info, or a
     * MastodonException from the token request or the credential check. Only a non-null result
     * carries both the token and the verified account.
     */
    private suspend fun fetchAccessTokenAndAccountInfoAsync(code: String): Pair<AccessToken, CredentialAccount>? {

        // getAccessToken
        return withContext(Dispatchers.IO) {

            val mClientInfo = viewModel.mClientInfo
            logger.dd("client info[$mClientInfo]")
            if (mClientInfo == null) return@withContext null       // error

            // The first client has no token and is used only for the code exchange; a second
            // client carrying the new token is built for the credential check.
            var client = MastodonClient.Builder(mClientInfo.instanceName, MstConstants.sOkHttpClientBuilder, MstConstants.sGson).build()
            val accessToken = try {
                client.getApps().getAccessToken(
                        mClientInfo.clientId!!,
                        mClientInfo.clientSecret!!,
                        flavorConstants.getMastodonCallbackUrl(),
                        code,
                        "authorization_code").execute()
            } catch (e: MastodonException) {
                logger.ee(e)
                return@withContext null       // error
            }

            // get account
            client = MastodonClient.Builder(mClientInfo.instanceName, MstConstants.sOkHttpClientBuilder, MstConstants.sGson)
                    .accessToken(accessToken.accessToken)
                    .build()
            val account = try {
                AccountsMethod(client).getVerifyCredentials().execute()
            } catch (e: MastodonException) {
                logger.ee(e)
                return@withContext null       // error
            }

            Pair(accessToken, account)
        }
    }

    @Suppress("SameParameterValue")
    private fun getAccessToken(code: String) {
        logger.dd("start[$code]")
        // An exchange already in flight is reused, and then the code argument is ignored; this is
        // why the restore path can pass an empty string. The Deferred runs in viewModelScope, so
        // it keeps going if the activity is destroyed.
        val exchange = pendingExchange ?: viewModel.viewModelScope.async { fetchAccessTokenAndAccountInfoAsync(code) }
        pendingExchange = exchange
        // Only the waiting happens in the activity's lifecycle scope; a recreated activity
        // attaches a new waiter to the same Deferred.
        lifecycleScope.launch(Dispatchers.Main) {
            val results = exchange.await()
            pendingExchange = null
            if (results == null) {
                logger.ww("cannot get access token")
                Toast.makeText(this@MstOAuthActivity, "cannot get access token", Toast.LENGTH_SHORT).show()
            } else {
                val (accessToken, account) = results
                val accessTokenText = accessToken.accessToken
                // A non-null result is only produced when mClientInfo was present at fetch time.
                val instanceName = InstanceName(viewModel.mClientInfo!!.instanceName)
                val accountId = AccountId(account.id)
                logger.ii("success: account.id[$accountId], acct[" + account.acct + "], userName[" + account.userName + "], instanceName[" + instanceName + "]")

                // mastodon アカウントが 10を超えると警告表示する
                if (accountRepository.getAccountByAccountId(accountId.withInstance(instanceName)) == null) {
                    // The limit applies only to accounts not yet stored. For example, with 10
                    // Mastodon accounts already saved, a new 11th one is refused, but logging in
                    // again to one of those 10 skips this check.
                    val mstAccountCount = accountRepository.getAccounts().count { it.serviceType.isMastodon }
                    if (mstAccountCount >= 10) {
                        Toast.makeText(this@MstOAuthActivity, R.string.over_account_count_in_subscription, Toast.LENGTH_LONG).show()
                        finish()
                        viewModel.mState.value = MyState.Finished
                        return@launch
                    }
                }

                accountRepository.addNewAccount(
                        accountId,
                        ScreenName(account.userName),
                        instanceName,
                        accessTokenText, // accessToken
                        "", // mastodonではaccessToken secretは使わないのでダミーを入れておく
                        "",
                        null,
                        ServiceType.Mastodon
                )

                // ファーストログイン：PV送信
                firebaseAnalytics.login("mst.browser")
                logger.dd("FennoRia start")
                // The main screen is started only on success; both branches then fall through to
                // finish below.
                startActivity(activityProvider.createMainActivityIntent(applicationContext))
            }

            finish()
            viewModel.mState.value = MyState.Finished
        }
    }

    private fun startOAuthWithExternalBrowser() {
        try {
            // State is set before launching the browser so that a recreated activity takes the
            // early return in onCreate and does not open a second browser.
            viewModel.mState.value = MyState.Requested
            if (viewModel.mOAuthUrl == null) {
                logger.ee("OAUTH_URL is null")
                return
            }
            // The request code only identifies this launch; onActivityResult just logs it, and the
            // real result arrives through onNewIntent.
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.mOAuthUrl)), REQUEST_BROWSER)
        } catch (ignored: ActivityNotFoundException) {
            Toast.makeText(this, "Please install browser first...", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.dd("OAuthActivity.onActivityResult[" + requestCode + "][" + viewModel.mState.value + "]")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Configuration and theme are applied before super.onCreate and before the layout is
        // inflated, so the inflated views use them.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        // viewBinding
        binding = ActivityMstOauthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logger.ii("state[" + viewModel.mState.value + "]")

        binding.closeButton.setOnClickListener {
            // closeButton
            finish()
        }

        // Only the client info goes through the saved bundle, under the key written in
        // onSaveInstanceState; the OAuth URL is kept by the ViewModel.
        if (savedInstanceState != null) {
            logger.dd("savedInstanceState is not null")
            val json = savedInstanceState.getString("mClientInfo")
            viewModel.mClientInfo = MstInstanceClientRegistryInfo.fromJson(json)
            logger.ii("CLIENT_INFO[" + viewModel.mClientInfo + "], OAUTH_URL[" + viewModel.mOAuthUrl + "]")
        }
        if (viewModel.mState.value == MyState.Requested) {
            // 既にOAuth待ち
            logger.ii("restore oauth")
            return
        }
        // The token exchange is still running, so only its result is awaited again.
        if (viewModel.mState.value == MyState.NewIntentReceived && pendingExchange != null) {
            logger.ii("restore token exchange")
            getAccessToken("")
            return
        }

        // 新規OAuth
        logger.dd("no saved oauth")
        // Reached on a fresh start, or after recreation in any state other than the two handled
        // above; the extras come from createIntent.
        intent?.let { intent ->
            // 値が引き継がれる想定
            val json = intent.getStringExtra("CLIENT_INFO")
            viewModel.mClientInfo = MstInstanceClientRegistryInfo.fromJson(json)
            viewModel.mOAuthUrl = intent.getStringExtra("OAUTH_URL")
            logger.ii("CLIENT_INFO[" + viewModel.mClientInfo + "], OAUTH_URL[" + viewModel.mOAuthUrl + "]")
        }
        // The browser opens only when both extras parsed to non-null values; otherwise the screen
        // stays open with just the close button.
        if (viewModel.mClientInfo != null && viewModel.mOAuthUrl != null) {
            logger.dd("startOAuthWithExternalBrowser")
            startOAuthWithExternalBrowser()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // closeButton
        binding.closeButton.visibility = View.GONE

        val uri = intent.data
        logger.ii("uri[" + uri + "], state[" + viewModel.mState.value + "]")
        // The state changes for every new intent, but only a URI that starts with the callback URL
        // is acted on; any other intent changes nothing else.
        viewModel.mState.value = MyState.NewIntentReceived
        if (uri != null && uri.toString().startsWith(flavorConstants.getMastodonCallbackUrl())) {
            val code = uri.getQueryParameter("code")
            // A callback without a code parameter is treated as a cancelled login and closes the
            // activity.
            if (code == null) {
                logger.ww("canceled")
                finish()
                viewModel.mState.value = MyState.Finished
                return
            } else {
                // Clearing the pending exchange forces a fresh exchange for this new code instead
                // of reusing an earlier one.
                pendingExchange = null
                getAccessToken(code)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("state[" + viewModel.mState.value + "]")
    }

    override fun onResume() {
        super.onResume()
        logger.ii("state[" + viewModel.mState.value + "]")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("state[" + viewModel.mState.value + "]")
        outState.putString("mClientInfo", viewModel.mClientInfo?.toJsonText())
    }

    companion object {
        private const val REQUEST_BROWSER = 0

        /**
         * Held in the companion object rather than in the activity, so it survives activity
         * recreation. It is set by getAccessToken, cleared once its result is read or when a new
         * callback code arrives, and checked by onCreate to resume waiting.
         */
        private var pendingExchange: Deferred<Pair<AccessToken, CredentialAccount>?>? = null

        /**
         * Packs the client info as JSON and the authorization URL under the extra keys that
         * onCreate reads.
         */
        fun createIntent(context: Context, clientInfo: MstInstanceClientRegistryInfo, oAuthUrl: String): Intent {
            val intent = Intent(context, MstOAuthActivity::class.java)
            intent.putExtra("CLIENT_INFO", clientInfo.toJsonText())
            intent.putExtra("OAUTH_URL", oAuthUrl)
            return intent
        }
    }
}
