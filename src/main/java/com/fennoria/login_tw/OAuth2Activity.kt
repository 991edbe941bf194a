/*
 * Runs an OAuth 2.0 PKCE sign-in and stores the resulting tokens for the signed-in account.
 * onCreate creates a challenge, builds an authorize URL with twitter4j and opens it in an external
 * browser. The redirect comes back through onNewIntent, which passes its code to fetchAccessToken.
 * fetchAccessToken exchanges the code for tokens, loads the user, saves the tokens through
 * AccountRepository, sets the result and finishes. The step state and the challenge live in the
 * ViewModel, and the IntentAccepterForTwitter component is disabled while a browser launched
 * through browserLauncher is open.
 */
package com.fennoria.login_tw

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.AppUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkOfficialAppUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import twitter4j.OAuth2TokenProvider
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder
import twitter4j.v2
import java.security.SecureRandom
import java.util.ArrayList
import kotlin.random.asKotlinRandom

class OAuth2Activity : AppCompatActivity() {
    companion object {
        /**
         * mInstanceNumber reads this at construction, and onCreate increments it afterwards, so
         * the first instance logs as [0], the second as [1], and so on.
         */
        private var sInstanceCount = 0
    }

    /**
     * Steps move from Requested (URL opened) to AfterCallback (redirect received) to Finished
     * (activity closing).
     */
    enum class State(val rawValue: Int) {
        BeforeRequest(0),
        Requested(1),
        AfterCallback(2),
        Finished(3),
        ;

        companion object {
            /**
             * Any unknown raw value falls back to BeforeRequest, so 7 maps to BeforeRequest.
             */
            fun fromInt(value: Int) = values().firstOrNull { it.rawValue == value } ?: BeforeRequest
        }
    }

    /**
     * The saved-state factory lets state and challenge outlive activity recreation, which the
     * callback handling depends on.
     */
    internal val viewModel: OAuth2ActivityViewModel by viewModels { SavedStateViewModelFactory(this.application, this) }

    // DI
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val accountRepository: AccountRepository by inject()
    internal val flavorConstants: FlavorConstants by inject()

    /**
     * The same value is sent as the redirect URI in the authorize URL and in the token exchange,
     * and onNewIntent uses it as the prefix that identifies a callback.
     */
    internal val mCallbackUrl = flavorConstants.twitterOAuth2CallbackUrl // PKCE

    private var mInstanceNumber = sInstanceCount
    internal val logger = MyLogger("[${mInstanceNumber}]")

    /**
     * Runs when the launched browser activity returns, whatever its result code, and restores the
     * dispatcher component to its manifest default.
     */
    private val browserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri: Uri? = result.data?.data
        logger.ii("launcher done: [${result.resultCode}] [$uri]")

        // 自分を有効化しておく
        logger.dd("自分を有効化しておく")
        setIntentDispatcherActivityEnabledState(this, true)
    }

    /**
     * A redirect without a code query parameter is handled as a cancel, so the activity finishes
     * without contacting the API.
     */
    private fun fetchAccessToken(uri: Uri) {
        val code = uri.getQueryParameter("code")
        if (code == null) {
            logger.ww("canceled")
            finish()
            viewModel.state = State.Finished
            return
        }

        // The network calls run on Dispatchers.Default, while saving the account, setting the
        // result and finishing happen back on the main dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val (result, me) = withContext(Dispatchers.Default) {
                    // Twitter API実行
                    val challenge = viewModel.challenge.value!!
                    logger.ii("getOAuthAccessToken, challenge[$challenge]")
                    val provider = OAuth2TokenProvider(ConfigurationBuilder().build())
                    val result = provider.getAccessToken(
                        flavorConstants.twitterOAuth2ClientId,
                        mCallbackUrl,
                        code,
                        challenge
                    ) ?: throw TwitterException("cannot get access token from code")
                    // The client authenticates only with the new bearer token, and the consumer
                    // fields are filled with placeholder text.
                    val twitter = TwitterFactory(
                        ConfigurationBuilder()
                            .setOAuthConsumerKey("dummy")
                            .setOAuthConsumerSecret("dummy")
                            .setOAuth2TokenType("dummy")
                            .setOAuth2AccessToken(result.accessToken)
                            .setApplicationOnlyAuthEnabled(true)
                            .setJSONStoreEnabled(true)
                            .build()
                    ).instance
                    val v2 = twitter.v2
                    // The first user returned by getMe is the account that just authorized, and
                    // its id becomes the AccountId key.
                    val me = v2.getMe("").users[0]
                    result to me
                }
                logger.dd("access token: $result")
                logger.dd("me: $me")

                logger.ii("OAuth 2.0 PKCE done for user @${me.screenName}(${me.id})")
                val success = accountRepository.updateAccountOAuth2Info(
                    AccountId(me.id.toString()),
                    result.accessToken,
                    result.refreshToken,
                    result.scope,
                    System.currentTimeMillis() + result.expiresIn * 1000,
                )
                // Both branches return RESULT_OK, and the caller tells them apart through the
                // account_saved extra. Only a successful save is reported to analytics.
                if (success) {
                    firebaseAnalytics.selectItem("/oauth2")
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("account_saved", true)
                        putExtra("account_id", me.id)
                        putExtra("account_screen_name", me.screenName)
                    })
                } else {
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra("account_saved", false)
                        putExtra("account_id", me.id)
                        putExtra("account_screen_name", me.screenName)
                    })
                    finish()
                    return@launch
                }
                finish()
            } catch (e: TwitterException) {
                logger.ee(e)
                logger.ww("cannot get access token")
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@OAuth2Activity, e)
                finish()
            }
            viewModel.state = State.Finished
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun launchBrowser(viewUrl: String) {
        try {
            // The browser is chosen in this order: any handler if the official app is absent, then
            // the Chrome package, then a chooser over every app that resolves a generic https VIEW
            // intent.
            if (!TkOfficialAppUtil.isOfficialTwitterAppInstalled(this)) {
                MyLog.dd("公式アプリが未インストールなので通常の方法でブラウザで開く")
                launchWithBrowser(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(viewUrl)
                    )
                )
                return
            }
            MyLog.dd("公式アプリがインストール済みなので公式アプリ以外で開く")

            if (AppUtil.isApplicationInstalled(this, "com.android.chrome")) {
                MyLog.dd("chrome installed, open with chrome")
                launchWithBrowser(
                    Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl)).apply {
                        setPackage("com.android.chrome")
                    }
                )
                return
            }
            MyLog.dd("Chrome が未インストールなので一般的なブラウザで開く")

            // ブラウザを一覧する
            val intentList = ArrayList<Intent>()
            val intentSample = Intent(Intent.ACTION_VIEW, Uri.parse("https://dummy"))
            // MATCH_ALL on API 23 and later keeps the query from being narrowed to default
            // handlers, so more browsers are listed.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PackageManager.MATCH_ALL
            else
                PackageManager.MATCH_DEFAULT_ONLY
            val resInfoList = packageManager.queryIntentActivities(intentSample, flags)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                MyLog.dd("package: $packageName")

                intentList.add(Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl)).apply {
                    component = ComponentName(packageName, resolveInfo.activityInfo.name)
                    setPackage(packageName)
                })
            }

            if (intentList.isNotEmpty()) {
                // 最初のを取り出す
                val intentChooser = Intent.createChooser(intentList.removeAt(0), null)
                intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
                startActivity(intentChooser)
            } else {
                MyLog.ww("No Apps can perform your task for $viewUrl")
                MyLog.ii("他のアプリを検出する手段がないので通常の方法でブラウザで開く")
                launchWithBrowser(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(viewUrl)
                    )
                )
            }
        } catch (e: ActivityNotFoundException) {
            // Also reached when launchWithBrowser rethrows, after it has re-enabled the dispatcher
            // component.
            Toast.makeText(
                this,
                "Please install browser first...",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun launchWithBrowser(intent: Intent) {
        logger.dd("自分は無効化しておく")
        // The dispatcher activity is disabled while the browser is open and set back to its
        // default state in the browserLauncher callback, or right away when the launch itself fails.
        setIntentDispatcherActivityEnabledState(this, false)
        // If the launch throws, the component is restored before rethrowing, because
        // browserLauncher's callback would never run to restore it.
        try {
            browserLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            setIntentDispatcherActivityEnabledState(this, true)
            throw e
        }
    }

    private fun makeChallengeString(): String {
        val charPool = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val random = SecureRandom().asKotlinRandom()
        // Ten characters are drawn uniformly from the 62-character pool, and nextInt excludes its
        // upper bound, so indices stay in 0..61.
        return (1..10)
            .map { random.nextInt(0, charPool.size) }
            .map { charPool[it] }
            .joinToString("")
    }

    private fun setIntentDispatcherActivityEnabledState(context: Context, enabled: Boolean) {
        MyLog.dd("[${enabled}]")
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            ComponentName(context.packageName, "com.fennoria.main.ui.IntentAccepterForTwitter"),
            if (enabled) {
                // Enabling returns the component to its manifest default instead of forcing it
                // enabled. DONT_KILL_APP keeps the running process alive across the change.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            },
            PackageManager.DONT_KILL_APP
        )
    }

    private fun startOAuthWithExternalBrowser() {
        logger.dd("start")

        // challenge
        viewModel.challenge.value = makeChallengeString()

        // build URL
        val scopes = arrayOf(
            "tweet.read",
            "tweet.write",
            "tweet.moderate.write",
            "users.read",
            "follows.read",
            "follows.write",
            "offline.access",
            "space.read",
            "mute.read",
            "mute.write",
            "like.read",
            "like.write",
            "list.read",
            "list.write",
            "block.read",
            "block.write",
            "bookmark.read",
            "bookmark.write",
        )
        val authUrl = OAuth2TokenProvider(ConfigurationBuilder().build())
            .createAuthorizeUrl(
                flavorConstants.twitterOAuth2ClientId,
                mCallbackUrl,
                scopes,
                viewModel.challenge.value!!
            )
        logger.dd("authUrl[$authUrl]")

        // request authorization & callback
        viewModel.state = State.Requested
        // launch browser
        launchBrowser(authUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.ii("[${savedInstanceState == null}]")
        sInstanceCount++

        val uri = intent?.data
        logger.ii("[${viewModel.state}], uri[${uri}]")

        // On recreation the flow is already under way, and restarting it would replace the
        // challenge that the pending authorization was built with.
        if (savedInstanceState != null) {
            // 回転などで再生成された場合は処理しない
            return
        }

        logger.dd(" startOAuthWithExternalBrowser")
        startOAuthWithExternalBrowser()
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        logger.ii("[${viewModel.state}], uri[${uri}]")
        uri?.toString()?.let {
            // Only URIs that begin with the callback URL move the flow on. Any other new intent is
            // just logged.
            if (it.startsWith(mCallbackUrl)) {
                viewModel.state = State.AfterCallback
                logger.ii("callbackで起動")
                fetchAccessToken(uri)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val uri = intent?.data
        logger.ii("[${viewModel.state}], uri[${uri}]")
    }

}
