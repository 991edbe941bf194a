/*
 * Runs a Twitter OAuth sign-in. A request token is fetched on the IO dispatcher and the
 * authorization URL opens in an external browser; a verifier then comes back either as a typed PIN
 * (when a custom consumer key is available) or through onNewIntent when the browser redirects to
 * the callback URL. The verifier is exchanged for an access token, the account is stored through
 * AccountRepository, and the main screen is launched. The request token survives recreation
 * through the saved-instance Bundle, and mState records progress for the resume log.
 */
package com.fennoria.login_tw

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_tw.util.isAuthenticationIssue
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.login_tw.databinding.ActivityOauthBinding
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.CustomConsumerKeyUtil
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedTwitterConsumerKeyUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.TwitterException
import twitter4j.auth.OAuthAuthorization
import twitter4j.auth.RequestToken
import twitter4j.conf.ConfigurationBuilder

class OAuthActivity : AppCompatActivity() {
    /**
     * Built by prepareOAuth; later calls dereference it with !!, so prepareOAuth must have run
     * before any token request or exchange.
     */
    var mOauth: OAuthAuthorization? = null
    /**
     * Set once the request token arrives or is restored from the Bundle, and passed back in
     * getOAuthAccessToken to pair the verifier with it.
     */
    var mRequestToken: RequestToken? = null
    /**
     * Read from the launching intent; it is sent with the request token and used in onNewIntent to
     * recognise the redirect, and when null every redirect is ignored.
     */
    var mCallbackUrl: String? = null
    private var mForceLogin: Boolean = false
    private var mState: State = State.BeforeRequest

    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val activityProvider: ActivityProvider by inject()

    private val accountRepository: AccountRepository by inject()

    /**
     * Captures the shared counter before onCreate increments it, so the first instance logs as
     * [0], the next as [1], and so on.
     */
    private var mInstanceNumber: Int = sInstanceCount
    val logger = MyLogger("[$mInstanceNumber]")

    private lateinit var binding: ActivityOauthBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityOauthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logger.ii("[${savedInstanceState == null}]")

        // インスタンスを区別するためのカウンタを振る
        sInstanceCount++

        binding.closeButton.setOnClickListener {
            finish()
        }
        // With a custom consumer key the user copies a PIN from the browser and submits it here as
        // the verifier.
        if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable) {
            binding.okButton.setOnClickListener {
                val pin = binding.pinEdit.text.toString()
                // An empty PIN only logs a warning; the screen stays open for another try.
                if (pin.isEmpty()) {
                    logger.ww("no pin")
                    return@setOnClickListener
                }

                logger.dd { "pin start [$pin]" }
                getAccessTokenAndStoreThenFinish(pin)
            }
        } else {
            binding.pinCaption.visibility = View.GONE
            binding.pinEdit.visibility = View.GONE
            binding.okButton.visibility = View.GONE
        }

        val intent = intent
        if (intent != null) {
            mForceLogin = intent.getBooleanExtra("FORCE_LOGIN", false)
            mCallbackUrl = intent.getStringExtra("CallbackUrl")
            logger.ii("FORCE_LOGIN[$mForceLogin], callbackUrl[$mCallbackUrl]")
        }

        var needStartSignIn = true

        // Restoring needs both token and secret; then only mOauth is rebuilt and no second browser
        // round trip starts, so a verifier arriving later still matches the original request
        // token.
        if (savedInstanceState != null) {
            val requestToken = savedInstanceState.getString("RequestToken")
            val requestTokenSecret = savedInstanceState.getString("RequestTokenSecret")
            if (requestToken != null && requestTokenSecret != null) {
                logger.dd { "restore oauth" }
                mRequestToken = RequestToken(requestToken, requestTokenSecret)
                prepareOAuth()
                needStartSignIn = false
            }
        }

        if (needStartSignIn) {
            logger.dd { "no saved oauth" }
            logger.dd { " startOAuthWithExternalBrowser" }
            startOAuthWithExternalBrowser()
        }
    }

    /**
     * Creates a fresh OAuthAuthorization from the current consumer key and its matching secret; it
     * runs on the IO dispatcher when starting and on the main thread when restoring.
     */
    fun prepareOAuth() {
        val cb = ConfigurationBuilder()
        val consumerKey = SharedTwitterConsumerKeyUtil.getCurrentConsumerKey()
        logger.ii("start: key=$consumerKey")
        cb.setOAuthConsumerKey(consumerKey)
        cb.setOAuthConsumerSecret(SharedTwitterConsumerKeyUtil.getConsumerSecret(consumerKey))
        mOauth = OAuthAuthorization(cb.build())
    }

    /**
     * Shows the PIN controls or the close button depending on the key mode, then requests a token
     * and hands the authorization URL to a browser.
     */
    private fun startOAuthWithExternalBrowser() {
        if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable) {
            logger.dd { "custom consumer key is available" }
            binding.closeButton.visibility = View.GONE
            binding.pinCaption.visibility = View.VISIBLE
            binding.pinEdit.visibility = View.VISIBLE
            binding.okButton.visibility = View.VISIBLE
        } else {
            logger.dd { "custom consumer key is not available" }
            binding.closeButton.visibility = View.VISIBLE
            binding.pinCaption.visibility = View.GONE
            binding.pinEdit.visibility = View.GONE
            binding.okButton.visibility = View.GONE
        }

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val requestToken = withContext(Dispatchers.IO) {
                    // 通信で応答を受信するまで待つ
                    logger.dd { "start" }
                    prepareOAuth()
                    // The custom-key path requests a token without a callback URL, so the user
                    // gets a PIN; otherwise the callback URL is sent so the browser redirects back
                    // to this app.
                    if (CustomConsumerKeyUtil.isCustomConsumerKeyAvailable) {
                        mOauth!!.oAuthRequestToken
                    } else {
                        mOauth!!.getOAuthRequestToken(mCallbackUrl)
                    }
                }

                // 通信で応答が得られた、という前提でここ以降のコードを続ける

                var url = requestToken.authorizationURL
                if (mForceLogin) {
                    url += "&force_login=1"
                }

                logger.dd { "authUrl[$url]" }

                // Kept before the browser opens so onSaveInstanceState can persist it if the
                // system destroys this activity while the browser is in front.
                mRequestToken = requestToken
                mState = State.Requested

                try {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@OAuthActivity, "Please install browser first...", Toast.LENGTH_LONG).show()
                }

            } catch (e: TwitterException) {
                logger.e(e)
                logger.ww("cannot get auth url")
                // Authentication problems show a fatal dialog that finishes the activity on
                // dismissal; other errors show the common message and leave the activity open.
                if (e.isAuthenticationIssue()) {
                    ShowExceptionMessagePresenter.showFatalAuthenticationErrorDialog(this@OAuthActivity) {
                        logger.dd { "ダイアログ終了" }
                        finish()
                    }
                } else {
                    CoroutineUtil.showCommonErrorMessageToastOrDialog(this@OAuthActivity, e)
                }
                mState = State.Finished
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.ii("start")
        // Nothing token-related is written before the request token exists, so a recreation at
        // that point starts sign-in again.
        if (mRequestToken != null) {
            outState.putSerializable("RequestToken", mRequestToken!!.token)
            outState.putSerializable("RequestTokenSecret", mRequestToken!!.tokenSecret)
        }
        // Saved here, but onCreate takes the callback URL from the intent extras, not from this
        // Bundle.
        outState.putSerializable("CallbackUrl", mCallbackUrl)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.ii("restore")
    }

    public override fun onResume() {
        super.onResume()
        logger.ii("[$mState]")
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        logger.ii("uri[$uri]")

        val callbackUrl = mCallbackUrl
        if (callbackUrl == null) {
            logger.ee("callback url is null")
            return
        }

        mState = State.NewIntentReceived
        if (uri != null && uri.toString().contains(callbackUrl)) {
            val oauthToken = uri.getQueryParameter("oauth_verifier")

            // A matching redirect without oauth_verifier is treated as a cancelled login and
            // closes the activity.
            if (oauthToken == null) {
                logger.ww("canceled")
                finish()
                mState = State.Finished
                return
            }

            getAccessTokenAndStoreThenFinish(oauthToken)
        }
    }

    /**
     * Shared by the PIN and redirect paths; it needs mOauth and mRequestToken already set.
     */
    private fun getAccessTokenAndStoreThenFinish(verifier: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val token = withContext(Dispatchers.IO) {
                    // 通信で応答を受信するまで待つ
                    logger.dd { "getOAuthAccessToken" }
                    mOauth!!.getOAuthAccessToken(mRequestToken, verifier)
                }

                // 通信で応答が得られた、という前提でここ以降のコードを続ける
                val user_id = token.userId
                val screen_name = token.screenName
                logger.ii("userId[$user_id], screenName[$screen_name]")

                // Existence is checked with the Twitter-instance form of the id, while
                // addNewAccount below receives the plain AccountId.
                val accountId = AccountId(user_id.toString()).withTwitterInstance
                run {
                    // An already known account skips the limit check and still goes on to
                    // addNewAccount.
                    if (accountRepository.getAccountByAccountId(accountId) != null) {
                        return@run
                    }
                    // Twitterの新規アカウント追加

                    val overAccount = accountRepository.getAccountCount(ServiceType.Twitter) >= 10
                    if (overAccount) {
                        Toast.makeText(
                            this@OAuthActivity,
                            PublicResourceIds.string.over_account_count_in_subscription,
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        mState = State.Finished
                        // Returning from the whole coroutine skips the final state assignment,
                        // which is why Finished is set just before.
                        return@launch
                    }
                }

                // 新しいアクセストークンを保存する
                accountRepository.addNewAccount(
                    AccountId(user_id.toString()),
                    ScreenName(screen_name),
                    InstanceName.twitter,
                    token.token,
                    token.tokenSecret,
                    SharedTwitterConsumerKeyUtil.getCurrentConsumerKey(),
                    null,
                    ServiceType.Twitter
                )

                // ログイン通知
                firebaseAnalytics.login("tw.browser")

                // メイン画面を自分自身の上に起動
                logger.dd { "FennoRia start" }
                // The main screen starts first and this activity finishes right after, so sign-in
                // does not stay in the back stack.
                val intent = activityProvider.createMainActivityIntent(applicationContext)
                startActivity(intent)

                // 自分自身を終了
                finish()
            } catch (e: TwitterException) {
                // A failed exchange shows the common error message and closes the activity; the
                // account is not stored.
                logger.ee(e)
                logger.ww("cannot get access token")
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@OAuthActivity, e)
                finish()
            }
            // Reached after both a successful login and a caught TwitterException.
            mState = State.Finished
        }
    }

    /**
     * Progress of the sign-in; in this class it is only written and logged in onResume, never used
     * to branch.
     */
    enum class State {
        BeforeRequest,
        Requested,
        NewIntentReceived,
        Finished
    }

    companion object {
        /**
         * Process-wide count of created activities, used only to label log output.
         */
        private var sInstanceCount = 0
    }
}
