package com.fennoria.login_tw

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login.twitter.TwitterLoginDialogPresenter
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The ways to log in to Twitter: OAuth in the browser (optionally as another account), the web
 * sign-in page in a dialog, or a cookie typed in.
 */
class TwitterLoginMenuProvider(private val logger: MyLogger) : KoinComponent {
    private val activityProvider: ActivityProvider by inject()
    private val flavorConstants: FlavorConstants by inject()

    /**
     * @param screenName the account to log in again, shown as the menu title; null for a new one
     */
    fun showLoginToTwitterMenu(activity: Activity, screenName: String?) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        if (screenName != null) {
            builder.setTitle("@$screenName")
        } else {
            builder.setAppTitleWithIcon()
        }

        builder.addMenu(R.string.login_with_browser) {
            startOAuth(activity, false)
        }
        builder.addMenu(R.string.login_with_another_account) {
            startOAuth(activity, true)
        }
        if (activity is AppCompatActivity) {
            builder.addMenu("Login with web page") {
                TwitterLoginDialogPresenter(activity, false).show { success, cookie ->
                    logger.dd { "web login: success[$success]" }
                    if (success && cookie != null) {
                        TwitterCookieLoginPresenter(activity).startAuth(cookie)
                    }
                }
            }
            builder.addMenu("Login with cookie") {
                TwitterCookieLoginPresenter(activity).login()
            }
        }
        builder.show()
    }

    private fun startOAuth(activity: Activity, forceLogin: Boolean) {
        logger.dd { "forceLogin[$forceLogin]" }
        val intent = activityProvider.createOAuthActivityIntent(activity, forceLogin, flavorConstants.twitterCallbackUrl)
        activity.startActivity(intent)
    }
}
