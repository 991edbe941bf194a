/*
 * Runs a Misskey sign-in in an external browser and turns its callback into a stored account. The
 * activity is started with a server name, client secret and auth URL. It opens the URL in a
 * browser, then receives the callback through onNewIntent. It exchanges the session token for a
 * user access token on an IO thread, saves the account and opens the main screen. Progress
 * (MyState) and the three extras live in the view model, and the running exchange is kept in a
 * companion-level Deferred so that a recreated activity awaits the same result instead of starting
 * over.
 */
package com.fennoria.login_misskey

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
import com.fennoria.login_mastodon.databinding.ActivityMisskeyOauthBinding
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import misskey4j.MisskeyException
import misskey4j.MisskeyFactory
import misskey4j.api.request.UserKeyAuthSessionRequest
import misskey4j.entity.User
import org.koin.android.ext.android.inject

class MkyOAuthActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMisskeyOauthBinding
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    private val activityProvider: ActivityProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    private val viewModel: MkyOAuthActivityViewModel by viewModels {
        SavedStateViewModelFactory(
            application,
            this
        )
    }

    private val logger = MyLogger("[MisskeyOAuth]: ")

    /**
     * Makes up to 10 attempts and waits 500 ms before each one, the first included. A
     * MisskeyException on attempts 1 to 9 is logged and retried, and on the 10th it is rethrown.
     * Any other exception propagates at once, so the delays alone add at most about 5 seconds.
     */
    private suspend fun fetchAccessTokenAndAccountInfoAsync(token: String): Pair<String, User>? =
        withContext(Dispatchers.IO) {
            for (tryCount in 1..10) {
                try {
                    logger.ii("try#$tryCount")
                    delay(500)
                    return@withContext fetchAccessTokenAndAccountInfoAsyncInternal(token)
                } catch (e: MisskeyException) {
                    logger.ee(e)
                    if (tryCount >= 10) {
                        throw e
                    }
                }
            }
            null // fallback
        }

    /**
     * A blocking call that sends the session token with the client secret to viewModel.serverName
     * and returns the user's access token paired with the user; it is only called from the IO
     * context above.
     */
    private fun fetchAccessTokenAndAccountInfoAsyncInternal(token: String): Pair<String, User> {
        val misskey = MisskeyFactory.getInstance(viewModel.serverName)
        logger.dd("token: ***, appSecret: ***")
        val response = misskey.auth().sessionUserKey(
            UserKeyAuthSessionRequest.builder().token(token).appSecret(viewModel.clientSecret)
                .build()
        )
        val userToken = response.get().accessToken
        val account = response.get().user
        logger.ii("USER TOKEN: ***")
        logger.ii("user: ${account.username} (${account.name})")
        return Pair(userToken, account)
    }

    private fun getAccessToken(token: String) {

        logger.dd("start[$token]")

        // Reuses an exchange that is already running, so the empty-token call from onCreate after
        // recreation awaits it rather than starting a request with "". The job runs in
        // viewModelScope, so it outlives the activity, and any Throwable becomes null.
        val exchange = pendingExchange ?: viewModel.viewModelScope.async {
            try {
                fetchAccessTokenAndAccountInfoAsync(token)
            } catch (e: Throwable) {
                logger.ee(e)
                null
            }
        }
        pendingExchange = exchange
        // The awaiting coroutine is tied to this activity's lifecycle; if the activity is
        // destroyed first, pendingExchange still holds the job for the next instance.
        lifecycleScope.launch(Dispatchers.Main) {
            logger.dd("token=$token")

            val model = exchange.await()
            // Cleared once the result is read, so a later call starts a fresh exchange.
            pendingExchange = null

            if (model == null) {
                logger.ww("cannot get access token")
                Toast.makeText(
                    this@MkyOAuthActivity,
                    getString(R.string.common_failed_message) + "(Cannot get access token)",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val accessToken = model.first
                val account = model.second
                // With no server name the coroutine returns here without finishing the activity or
                // setting Finished.
                val instanceName = InstanceName(viewModel.serverName ?: return@launch)
                val accountId = AccountId(account.id)

                logger.ii(
                    "success: accessToken[***], account.id[$accountId], " +
                        "name[${account.name}], username[${account.username}], instanceName[$instanceName]"
                )

                // The limit applies only to accounts not yet stored for this instance. For
                // example, with 10 Misskey accounts saved, a new one is refused and the activity
                // closes, while signing in again to one of those 10 still reaches addNewAccount.
                if (accountRepository.getAccountByAccountId(accountId.withInstance(instanceName)) == null) {
                    if (accountRepository.getAccounts()
                            .count { it.serviceType.isMisskey } >= 10
                    ) {
                        Toast.makeText(
                            this@MkyOAuthActivity,
                            R.string.over_account_count_in_subscription,
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        viewModel.mState.value = MyState.Finished
                        return@launch
                    }
                }
                accountRepository.addNewAccount(
                    accountId = accountId,
                    screenName = ScreenName(account.username),
                    instanceName = instanceName,
                    accessToken = accessToken,
                    accessSecret = viewModel.clientSecret ?: "",
                    clientName = "",
                    clientUrl = null,
                    serviceType = ServiceType.Misskey
                )
                firebaseAnalytics.login("misskey.browser")
                logger.dd("FennoRia start")
                // create intent and go home
                val intent = activityProvider.createMainActivityIntent(applicationContext)
                startActivity(intent)
            }
            // Runs after both the failure toast and the successful start of the main activity.
            finish()
            viewModel.mState.value = MyState.Finished
        }
    }

    private fun startOAuthWithExternalBrowser() {
        try {
            // The state becomes Requested before the URL check, so after recreation onCreate
            // treats the flow as pending even if no browser was opened.
            viewModel.mState.value = MyState.Requested
            if (viewModel.oAuthUrl == null) {
                logger.ee("OAUTH_URL is null")
                return
            }
            val uri = Uri.parse(viewModel.oAuthUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The request code is only used for logging in onActivityResult.
            startActivityForResult(intent, REQUEST_BROWSER)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Please install browser first...", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * back from browser
     * (the callback itself is delivered through onNewIntent)
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        logger.dd("OAuthActivity.onActivityResult[$requestCode][${viewModel.mState.value}]")
        super.onActivityResult(requestCode, resultCode, intent)
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        // Configuration and theme are applied before super.onCreate and inflation so that the
        // layout is built with them.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)
        binding = ActivityMisskeyOauthBinding.inflate(layoutInflater)
        setContentView(binding.root)


        logger.ii("state[${viewModel.mState.value}]")

        binding.closeButton.setOnClickListener {
            finish()
        }

        if (savedInstanceState != null) {
            logger.dd("savedInstanceState is not null")
            logger.ii("serverName[${viewModel.serverName}], clientSecret[${viewModel.clientSecret?.let { "***" }}], oAuthUrl[${viewModel.oAuthUrl}]")
        }

        // Requested means the browser is already open, so nothing is restarted and the values kept
        // in the view model are used when the callback comes.
        if (viewModel.mState.value == MyState.Requested) {
            logger.ii("restore oauth")
            // 外部ブラウザのOAuth中のため、vmに保持した情報が有効
        } else if (viewModel.mState.value == MyState.NewIntentReceived && pendingExchange != null) {
            // The token exchange is still running, so only its result is awaited again.
            logger.ii("restore token exchange")
            // The empty token is never sent, because getAccessToken reuses the non-null
            // pendingExchange.
            getAccessToken("")
        } else {
            logger.dd("no saved oauth")
            // 引数からとる
            intent?.let {
                viewModel.serverName = it.getStringExtra("SERVER_NAME")
                viewModel.clientSecret = it.getStringExtra("CLIENT_SECRET")
                viewModel.oAuthUrl = it.getStringExtra("OAUTH_URL")
                logger.ii("serverName[${viewModel.serverName}], clientSecret[${viewModel.clientSecret?.let { "***" }}], oAuthUrl[${viewModel.oAuthUrl}]")
            }

            // The browser is only opened when all three extras are present; otherwise the screen
            // stays open with just its close button.
            if (viewModel.serverName != null && viewModel.clientSecret != null && viewModel.oAuthUrl != null) {
                // 外部ブラウザでOAuthを開始する
                logger.dd("startOAuthWithExternalBrowser")
                startOAuthWithExternalBrowser()
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Hidden from the first callback onward, so the user cannot close the screen while the
        // exchange runs.
        binding.closeButton.visibility = View.GONE

        val uri = intent.data
        logger.ii("uri[$uri], state[${viewModel.mState.value}]")

        // Set for every new intent, even one whose URI is not the callback.
        viewModel.mState.value = MyState.NewIntentReceived

        // Only URIs that begin with the flavor's callback URL are handled; any other intent is
        // ignored.
        if (uri != null && uri.toString().startsWith(flavorConstants.misskeyCallbackUrl)) {
            val appToken = uri.getQueryParameter("token")
            // A callback without a token is treated as a cancelled sign-in.
            if (appToken == null) {
                logger.ww("canceled")
                finish()
                viewModel.mState.value = MyState.Finished
                return
            }
            // The session token arrives as the "token" query parameter of the callback URL.
            pendingExchange = null
            getAccessToken(appToken)
        }
    }

    override fun onResume() {
        super.onResume()
        logger.ii("state[${viewModel.mState.value}]")
    }

    enum class MyState {
        /**
         * 最初
         */
        BeforeRequest,

        /**
         * 外部ブラウザでOAuth開始後
         */
        Requested,

        /**
         * Set once a callback intent has arrived; together with a non-null pendingExchange it
         * makes onCreate resume waiting for the exchange.
         */
        NewIntentReceived,

        /**
         * アクティビティ終了させたあとのステート
         */
        Finished,
    }

    companion object {

        private const val REQUEST_BROWSER = 0

        /**
         * Held in the companion so it outlives single activity instances, but it is not saved and
         * is lost when the process ends.
         */
        private var pendingExchange: Deferred<Pair<String, User>?>? = null

        /**
         * The extra keys must match the ones read in onCreate's else branch.
         */
        fun createIntent(
            context: Context,
            serverName: String,
            clientSecret: String,
            oAuthUrl: String
        ): Intent {
            return Intent(context, MkyOAuthActivity::class.java).also {
                it.putExtra("SERVER_NAME", serverName)  // "misskey.io" など(ホスト名のみ)
                it.putExtra("CLIENT_SECRET", clientSecret)
                it.putExtra("OAUTH_URL", oAuthUrl)
            }
        }
    }
}
