/*
 * Adds a Misskey account through the browser-based auth session flow. The screen opens the OAuth
 * URL from its intent extras in an external browser, then receives the callback URI in onNewIntent
 * and reads its token query parameter. It exchanges that token together with the client secret for
 * an access token and user, retrying up to ten times. It then registers the account and opens the
 * main screen. The view model's state and the companion's pending exchange let a recreated
 * activity either keep waiting for the browser or re-await an exchange already running, instead of
 * starting over.
 */
package com.fennoria.login_fediverse.misskey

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
import com.fennoria.login_fediverse.databinding.ActivityMkyOauthBinding
import com.fennoria.public_resource.R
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

/**
 * OAuthによるアカウント追加
 *
 * フロー
 * - create intent -> onCreate -> startOAuthWithExternalBrowser (外部ブラウザー呼び出し)
 * - ブラウザーからのコールバックURLへの呼び出し -> onNewIntent -> getAccessToken (アプリ内からのAPI呼び出し) -> finish (元の画面に戻る)
 */
class MkyOAuthActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_BROWSER = 0

        /**
         * Held in the companion, so it outlives any single activity instance and is shared by all
         * of them; onCreate checks it to decide whether an exchange is still running.
         */
        private var pendingExchange: Deferred<Pair<String, User>?>? = null

        /**
         * The three extra keys must match the ones read in onCreate; onCreate opens the browser
         * only when all three are non-null.
         */
        fun createIntent(context: Context, serverName: String, clientSecret: String, oAuthUrl: String): Intent {
            return Intent(context, MkyOAuthActivity::class.java).apply {
                putExtra("SERVER_NAME", serverName)
                putExtra("CLIENT_SECRET", clientSecret)
                putExtra("OAUTH_URL", oAuthUrl)
            }
        }
    }

    /**
     * Requested is set when the browser is launched, NewIntentReceived when any new intent
     * arrives, and Finished whenever the screen closes itself; onCreate branches on the first two.
     */
    enum class MyState {
        BeforeRequest,
        Requested,
        NewIntentReceived,
        Finished,
    }

    private lateinit var binding: ActivityMkyOauthBinding
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val activityProvider: ActivityProvider by inject()
    private val accountRepository: AccountRepository by inject()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * The server name, client secret, OAuth URL and state live here rather than in the activity,
     * so they are still available after a recreation.
     */
    private val viewModel: MkyOAuthActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    private val logger = MyLogger("[MisskeyOAuth]: ")

    /**
     * Misskey アクセストークン取得
     */
    private suspend fun fetchAccessTokenAndAccountInfoAsync(
        token: String
    ): Pair<String, User>? = withContext(Dispatchers.IO) {
        // Each attempt waits 500 ms before calling, so ten failing attempts spend at least 5 s in
        // delays alone.
        var listRetry = 10
        for (i in 1..listRetry) {
            try {
                logger.ii("try#$i")
                delay(500)
                return@withContext fetchAccessTokenAndAccountInfoAsyncInternal(token)
            } catch (e: MisskeyException) {
                logger.ee(e)
                // 最後の試行でも失敗したら例外をそのまま投げる
                if (i >= listRetry) {
                    // On the tenth failure the exception propagates; getAccessToken turns it into
                    // a null result.
                    throw e
                }
            }
        }
        null
    }

    private fun fetchAccessTokenAndAccountInfoAsyncInternal(
        token: String
    ): Pair<String, User> {
        val misskey = MisskeyFactory.getInstance(viewModel.serverName)
        logger.dd { "token: $token, appSecret: ***" }
        val userKey = misskey.auth().sessionUserKey(
            UserKeyAuthSessionRequest.builder()
                .token(token)
                .appSecret(viewModel.clientSecret)
                .build()
        )
        // The access token and the user both come from the same session-user-key response.
        val accessToken = userKey.get().accessToken
        val user = userKey.get().user
        logger.ii("USER TOKEN: ***")
        logger.ii("user: ${user.username} (${user.name})")
        return Pair(accessToken, user)
    }

    private fun getAccessToken(token: String) {
        logger.dd { "start[$token]" }
        // The exchange runs in the view model's scope, so it outlives a recreation of this screen.
        val exchange = pendingExchange ?: viewModel.viewModelScope.async {
            try {
                fetchAccessTokenAndAccountInfoAsync(token)
            } catch (e: Throwable) {
                logger.ee(e)
                null
            }
        }
        // Stored so that a recreated activity can find the same Deferred and await it.
        pendingExchange = exchange
        // The await is tied to this activity's lifecycle; if the activity is recreated, onCreate
        // calls this method again to resume awaiting the stored exchange.
        lifecycleScope.launch(Dispatchers.Main) {
            logger.dd { "token=$token" }
            val resultPair = exchange.await()
            // Cleared once a result is in, so a later callback starts a new exchange.
            pendingExchange = null
            if (resultPair == null) {
                val message = "cannot get access token"
                logger.ww(message)

                // エラーメッセージ表示
                Toast.makeText(
                    this@MkyOAuthActivity,
                    getString(R.string.common_failed_message) + "(Cannot get access token)",
                    Toast.LENGTH_SHORT
                ).show()

                finish()
                viewModel.mState.value = MyState.Finished
                return@launch
            }
            val accessToken = resultPair.first
            val account = resultPair.second
            // A null server name ends the coroutine here without finishing the screen or changing
            // the state.
            val instanceName = (viewModel.serverName ?: return@launch).let { InstanceName(it) }
            val accountId = AccountId(account.id)
            val name = account.name
            val userName = account.username
            logger.ii("success: accessToken[***], account.id[$accountId], name[$name], username[$userName], instanceName[$instanceName]")

            // サブスク判定関連
            val isAccessTokenAlreadyPresent = accountRepository.getAccountByAccountId(accountId.withInstance(instanceName)) != null
            // The limit applies only to accounts not yet stored. For example, with ten Misskey
            // accounts already saved, a new id@instance is refused with a toast, while
            // re-authorising one of the ten continues to addNewAccount.
            if (!isAccessTokenAlreadyPresent && accountRepository.accounts.count { it.serviceType.isMisskey } >= 10) {
                Toast.makeText(this@MkyOAuthActivity, R.string.over_account_count_in_subscription, Toast.LENGTH_LONG).show()
                finish()
                viewModel.mState.value = MyState.Finished
                return@launch
            }

            // accessTokenの追加
            accountRepository.addNewAccount(
                accountId,
                ScreenName(account.username),
                instanceName,
                accessToken,
                viewModel.clientSecret ?: "",
                "",
                null,
                ServiceType.Misskey
            )

            // ログ
            firebaseAnalytics.login("misskey.browser")

            // This path is reached only after the account is added; it replaces this screen with
            // the main screen.
            logger.dd { "FennoRia start" }
            // MainActivityを呼び出す
            startActivity(activityProvider.createMainActivityIntent(this@MkyOAuthActivity.applicationContext))
            finish()
            viewModel.mState.value = MyState.Finished
        }
    }

    /**
     * 外部ブラウザーのOAuth開始
     */
    private fun startOAuthWithExternalBrowser() {
        try {
            // Set before the URL check and the launch. A recreated activity therefore sees
            // Requested and waits instead of opening the browser a second time.
            viewModel.mState.value = MyState.Requested

            if (viewModel.oAuthUrl == null) {
                logger.ee("OAUTH_URL is null")
                return
            }
            // The request code is only logged in onActivityResult; the token arrives through the
            // callback URI in onNewIntent.
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.oAuthUrl)), REQUEST_BROWSER)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Please install browser first...", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        logger.dd { "OAuthActivity.onActivityResult[${requestCode}][${viewModel.mState.value}]" }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * onCreate:
     * - intent を取得、 OAuth URL が null 以外 -> 外部ブラウザーにて認証
     *
     * onNewIntent:
     * - uri 取得 -> null 以外 こちらのアプリで対応済みの uri なら取得処理
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 表示設定
        sharedUtilProvider.setupApplicationConfig(this, logger)
        // Application config and theme are applied before super.onCreate.
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        binding = ActivityMkyOauthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        logger.ii("state[${viewModel.mState.value}]")
        binding.closeButton.apply {
            setOnClickListener {
                finish()
            }
        }

        // After recreation, these values come from the view model and not from the intent.
        if (savedInstanceState != null) {
            logger.dd { "savedInstanceState is not null" }
            logger.ii("serverName[${viewModel.serverName}], clientSecret[***], oAuthUrl[${viewModel.oAuthUrl}]")
        }
        // While the browser is open, the extras are not re-read and the browser is not relaunched.
        if (viewModel.mState.value == MyState.Requested) {
            logger.ii("restore oauth")
            // 何もしない(たぶんOAuth結果待ち)
            return
        } else if (viewModel.mState.value == MyState.NewIntentReceived && pendingExchange != null) {
            // The token exchange is still running, so only its result is awaited again.
            logger.ii("restore token exchange")
            // The empty token is never sent, because pendingExchange is non-null here and the
            // elvis in getAccessToken keeps the existing Deferred.
            getAccessToken("")
            return
        } else {
            logger.dd { "no saved oauth" }
        }

        intent?.let {
            viewModel.serverName = intent.getStringExtra("SERVER_NAME")
            viewModel.clientSecret = intent.getStringExtra("CLIENT_SECRET")
            viewModel.oAuthUrl = intent.getStringExtra("OAUTH_URL")
            logger.ii("serverName[${viewModel.serverName}], clientSecret[***], oAuthUrl[${viewModel.oAuthUrl}]")
        }
        // If any extra is missing, no browser is opened and the screen stays up with only its
        // close button.
        if (viewModel.serverName != null && viewModel.clientSecret != null) {
            if (viewModel.oAuthUrl != null) {
                // 外部ブラウザーにて認証
                logger.dd { "startOAuthWithExternalBrowser" }
                startOAuthWithExternalBrowser()
            }
        }
    }

    /**
     * 外部ブラウザーがコールバックURLを呼び出して、アプリへ戻ってきたときに呼ばれる処理
     */
    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // ブラウザーから戻ってきたのでWaitを解除
        binding.closeButton.visibility = View.GONE

        // ブラウザーから戻ってきたので結果を取得
        val data = intent.data
        logger.ii("uri[$data], state[${viewModel.mState.value}]")
        // Set for every new intent, even one whose URI does not match the callback below.
        viewModel.mState.value = MyState.NewIntentReceived

        // callbackが呼び出されたことを確認
        if (data != null && data.toString().contains(flavorConstants.misskeyCallbackUrl)) {
            // A callback without a token query parameter is treated as a cancellation.
            val token = data.getQueryParameter("token")
            // キャンセルされたかどうかを判断
            if (token == null) {
                val message = "canceled"
                logger.ww(message)
                finish()
                viewModel.mState.value = MyState.Finished
                return
            }
            // 正常時の処理
            pendingExchange = null
            getAccessToken(token)
        }
    }

    /**
     * Only logs the state; the flow itself is driven by onCreate and onNewIntent.
     */
    override fun onResume() {
        super.onResume()
        logger.ii("state[${viewModel.mState.value}]")
        // RESUMED は表示されたときの呼び出し
    }
}
