/*
 * Signs a user in to Twitter with a pasted browser cookie. login shows an input dialog and rejects
 * text lacking ct0= or auth_token=. startAuth then wraps the cookie in a placeholder account and
 * verifies it off the main thread. A verified user goes to confirmToLoginAsAccount, whose OK
 * button stores the account and replaces the login activity with the main activity.
 */
package com.fennoria.login.ui

import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login.R
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User

class TwitterCookieLoginPresenter(val activity: LoginActivity) : KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val accountRepository: AccountRepository by inject()
    private val twitterInstanceProvider: TwitterInstanceProvider by inject()

    private val logger = MyLogger("[Login]: ")

    /**
     * Saves the verified user's id and screen name with the cookie and records the login event. It
     * finishes this activity after starting the main one, so Back does not return to login.
     */
    private fun addAccountAndLaunchFennoRia(user: User, cookie: String) {
        val newAccountId = AccountId(user.id.toString())
        val newScreenName = ScreenName(user.screenName)
        accountRepository.addNewAccount(
            newAccountId,
            newScreenName,
            InstanceName.twitter,
            "",
            "",
            "",
            cookie,
            ServiceType.Twitter
        )
        firebaseAnalytics.login("tw.cookie")
        // FennoRia finish and launch MainActivity
        logger.dd("FennoRia start")
        val intent: Intent = activity.activityProvider.createMainActivityIntent(activity)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Nothing is stored until the user confirms; Cancel drops the verified user.
     */
    internal fun confirmToLoginAsAccount(user: User, cookie: String) {
        // login confirm dialog
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setIcon(R.drawable.ic_launcher) // App icon
            setTitle(R.string.app_name)
            setMessage("アカウント @${user.screenName} を追加しますか？")
            setPositiveButton(R.string.common_ok) {
                addAccountAndLaunchFennoRia(user, cookie)
            }
            setNegativeButton(R.string.common_cancel)
        }.show()
    }

    fun login() {
        activity.createIconAlertDialogBuilderFromIconProvider().apply {
            setIcon(R.drawable.ic_launcher) // App icon
            setTitle(R.string.app_name)
            val editView = EditText(activity).apply {
                setText("")
                hint = "cookie"
            }
            setView(editView)
            setPositiveButton(android.R.string.ok) {
                val cookieString = editView.text.toString()
                // Both substrings must appear: "ct0=abc; auth_token=xyz" passes, but
                // "auth_token=xyz" alone only shows a toast.
                if (!cookieString.contains("ct0=") || !cookieString.contains("auth_token=")) {
                    Toast.makeText(activity, "正しいCookieを入力してください", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                startAuth(cookieString)
            }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    fun startAuth(cookie: String) {
        // Launched in the activity's lifecycleScope, so the work is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            // The id and screen name are placeholders because the real ones are only known after
            // verifyCredentials returns.
            val account = TPAccount(
                "",
                "",
                AccountId("dummy"),
                ScreenName("dummy").getWithTwitterInstance(),
                "",
                null,
                null,
                null,
                null,
                cookie,
                ServiceType.Twitter
            )
            val twitterInstance = twitterInstanceProvider.getTwitterInstance(account)
            logger.dd("instance created")
            // The network call runs on Dispatchers.IO. Any exception is logged and becomes null,
            // so a failure reaches the toast branch instead of ending the coroutine.
            val user: User? = withContext(Dispatchers.IO) {
                try {
                    val result = twitterInstance.verifyCredentials()

                    logger.dd("user: @${result.screenName}, id: ${result.id}")
                    result
                } catch (e: Exception) {
                    logger.ee(e)
                    null
                }
            }
            // This runs back on lifecycleScope's main dispatcher, so it can show a toast or
            // dialog.
            if (user == null) {
                logger.dd("user is null")
                Toast.makeText(activity, "認証に失敗しました", Toast.LENGTH_SHORT).show()
            } else {
                confirmToLoginAsAccount(user, cookie)
            }
        }
    }
}
