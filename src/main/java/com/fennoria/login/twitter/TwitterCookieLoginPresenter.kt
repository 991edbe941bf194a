/*
 * Logs a Twitter account in from a browser cookie that the user pastes in. login() shows a
 * text-input dialog, and input naming both ct0 and auth_token goes to startAuth. startAuth builds
 * a placeholder TPAccount that carries the cookie, gets a Twitter instance from it and calls v1
 * verifyCredentials off the main thread. A returned user leads to a confirmation dialog; accepting
 * it stores the account with the cookie and swaps the login screen for the main screen. Invalid
 * input or a failed check only shows a toast.
 */
package com.fennoria.login.twitter

import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.R
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.util.v1
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login.ui.LoginActivity
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User

class TwitterCookieLoginPresenter(
    private val activity: LoginActivity
) : KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val accountRepository: AccountRepository by inject()

    private val twitterInstanceProvider by lazy { TwitterInstanceProviderImpl() }

    private val logger = MyLogger("[Login]: ")

    /**
     * Stores the verified user's id and screen name with the cookie, passing three empty strings
     * for the remaining text arguments. It then records a "tw.cookie" login event and moves to the
     * main screen.
     */
    private fun addAccountAndLaunchFennoRia(user: User, cookie: String) {
        accountRepository.addNewAccount(
            AccountId(user.id.toString()),
            ScreenName(user.screenName),
            InstanceName.twitter,
            "",
            "",
            "",
            cookie,
            ServiceType.Twitter,
        )

        // Analytics
        firebaseAnalytics.login("tw.cookie")

        logger.dd("FennoRia start")
        // メイン画面へ戻る
        val intent = activity.activityProvider.createMainActivityIntent(activity)
        activity.startActivity(intent)
        // Finishing after startActivity removes the login screen from the back stack, so back does
        // not return to it.
        activity.finish()
    }

    /**
     * Only the OK button adds the account; cancel just closes the dialog, and nothing is stored.
     */
    private fun confirmToLoginAsAccount(user: User, cookie: String) {
        // 成功した
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setAppTitleWithIcon()
        builder.setMessage("アカウント @${user.screenName} を追加しますか？")
        builder.setPositiveButton(R.string.common_ok) {
            // アカウント登録してメイン画面へ
            addAccountAndLaunchFennoRia(user, cookie)
        }
        builder.setNegativeButton(R.string.common_cancel)
        builder.show()
    }

    // Cookieを入力してログイン
    fun login() {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setAppTitleWithIcon()

        val text = EditText(activity)
        text.setText("")
        text.hint = "cookie"
        builder.setView(text)

        builder.setPositiveButton(android.R.string.ok) {
            val cookie = text.text.toString()
            // This is only a substring test for the two cookie names, in any order. For example,
            // "ct0=abc; auth_token=def" passes, while text lacking either name gets the toast and
            // makes no network call.
            if (cookie.contains("ct0=") && cookie.contains("auth_token=")) {
                // ok to check
                startAuth(cookie)
            } else {
                Toast.makeText(activity, "正しいCookieを入力してください", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)

        builder.show()
    }

    /**
     * Runs in the activity's lifecycleScope, so the work is cancelled if the activity is
     * destroyed. Only the verify call moves to Dispatchers.IO; the dialogs and toasts stay on the
     * main thread.
     */
    fun startAuth(cookie: String) {
        activity.lifecycleScope.launch {
            // The "dummy" id and screen name only serve to build an instance. The real ones come
            // from verifyCredentials, and the cookie is the only credential set.
            val account = TPAccount(
                ServiceType.Twitter,
                AccountId("dummy"),
                ScreenName("dummy").withTwitterInstance,
                "",
                "",
                "",
                null,
                null,
                null,
                null,
                cookie,
                null,
                null,
            )
            val instance = twitterInstanceProvider.getTwitterInstance(account)
            logger.dd("instance created")
            // Any exception, including one raised through the gate, is logged and turned into
            // null. The single failure toast below therefore covers both network errors and
            // rejected cookies.
            val user = withContext(Dispatchers.IO) {
                // verifyCredentials() でユーザー情報を取得
                try {
                    val user = TPTwitterAPIGate(logger).call("v1.verifyCredentials") { instance.v1.verifyCredentials() }
                    logger.dd("user: @" + user.screenName + ", id: " + user.id)
                    user
                } catch (e: Exception) {
                    logger.ee(e)
                    null
                }
            }
            if (user != null) {
                confirmToLoginAsAccount(user, cookie)
            } else {
                logger.dd("user is null")
                Toast.makeText(activity, "認証に失敗しました", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
