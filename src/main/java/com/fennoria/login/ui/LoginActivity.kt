/*
 * Shows the login choices for each service and routes each button to another screen or dialog.
 * Twitter opens a menu of four ways in, Taittsuu opens a confirmation dialog, and Mastodon,
 * Misskey and Bluesky each start their own activity from intents built by ActivityProvider. The
 * callback URL arrives as an intent extra written by createIntent, is read once in onCreate, and
 * is handed to both browser OAuth entries of the Twitter menu. A remote message is fetched through
 * the view model and shown above the buttons only while it has text. Dependencies come lazily from
 * Koin on first use.
 */
package com.fennoria.login.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login.R
import com.fennoria.login.taittsuu.TaittsuuPreConfirmDialogPresenter
import com.fennoria.login.twitter.TwitterCookieLoginPresenter
import com.fennoria.login.twitter.TwitterLoginDialogPresenter
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * The login screen: Twitter (OAuth in the browser with this screen's callback URL, the web sign-in
 * page, a cookie), Taittsuu, and the Mastodon, Misskey and Bluesky login screens; the remote
 * message for this app above them.
 */
class LoginActivity : AppCompatActivity() {

    internal val firebaseAnalyticsCompat: FirebaseAnalyticsCompat by inject()
    internal val accountRepository: AccountRepository by inject()
    internal val activityProvider: ActivityProvider by inject()
    internal val sharedUtilProvider: SharedUtilProvider by inject()

    internal val viewModel: LoginActivityViewModel by viewModels { SavedStateViewModelFactory(application, this) }

    private val logger = MyLogger("[Login]: ")

    /**
     * Empty until onCreate reads the extra, and it stays empty when the extra is missing; both
     * OAuth menu entries pass it on unchanged.
     */
    private var mCallbackUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // These two calls run before super.onCreate and setContentView, so whatever they set on
        // the activity is in place before the layout is inflated.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.NoToolbar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        mCallbackUrl = intent?.getStringExtra("CallbackUrl") ?: ""
        logger.dd { "callbackUrl[$mCallbackUrl]" }

        // Each lookup uses !!, so a layout without one of these ids fails here with an exception
        // rather than later on a click.
        findViewById<Button>(R.id.login_twitter_button)!!.setOnClickListener { showTwitterLoginMenu() }
        findViewById<Button>(R.id.login_taittsuu_button)!!.setOnClickListener {
            TaittsuuPreConfirmDialogPresenter(this).showConfirmDialogToLoginToTaittsuu(false)
        }
        findViewById<Button>(R.id.login_mastodon_button)!!.setOnClickListener {
            startActivity(activityProvider.createLoginToMastodonActivityIntent(this))
        }
        findViewById<Button>(R.id.login_misskey_button)!!.setOnClickListener {
            startActivity(activityProvider.createLoginToMisskeyActivityIntent(this))
        }
        findViewById<Button>(R.id.login_bluesky_button)!!.setOnClickListener {
            startActivity(activityProvider.createLoginToBlueskyActivityIntent(this))
        }

        val remoteMessageText = findViewById<TextView>(R.id.remote_message_text)!!
        // The observer hides the text for a null or empty message and shows it otherwise, so a
        // later non-empty value brings a hidden view back.
        viewModel.remoteMessage.observe(this) { entry ->
            if (entry == null || entry.message.isEmpty()) {
                remoteMessageText.visibility = View.GONE
            } else {
                remoteMessageText.visibility = View.VISIBLE
                remoteMessageText.text = entry.message
            }
        }
        // Started after the observer is registered, so the observer is already in place when the
        // fetch produces a message.
        viewModel.startFetchRemoteMessage()
    }

    private fun showTwitterLoginMenu() {
        val builder = createIconAlertDialogBuilderFromIconProvider()
        builder.setAppTitleWithIcon()
        // The two browser entries differ only in the boolean passed to createOAuthActivityIntent;
        // both carry the same callback URL.
        builder.addMenu(R.string.login_with_browser) {
            startActivity(activityProvider.createOAuthActivityIntent(this, false, mCallbackUrl))
        }
        builder.addMenu(R.string.login_with_another_account) {
            startActivity(activityProvider.createOAuthActivityIntent(this, true, mCallbackUrl))
        }
        builder.addMenu("Login with web page") {
            // Cookie authentication starts only when the web sign-in reports success together with
            // a non-null cookie; for any other outcome the callback only logs.
            TwitterLoginDialogPresenter(this, false).show { success, cookie ->
                logger.dd { "web login: success[$success]" }
                if (success && cookie != null) {
                    TwitterCookieLoginPresenter(this).startAuth(cookie)
                }
            }
        }
        builder.addMenu("Login with cookie") {
            TwitterCookieLoginPresenter(this).login()
        }
        builder.show()
    }

    companion object {
        /**
         * Writes the callback URL under the same "CallbackUrl" key that onCreate reads back.
         */
        fun createIntent(context: Context, callbackUrl: String): Intent {
            return Intent(context, LoginActivity::class.java).apply {
                putExtra("CallbackUrl", callbackUrl)
            }
        }
    }
}
