/*
 * Signs a Twitter account in from a pasted browser cookie instead of OAuth. login() shows a dialog
 * for the cookie and passes text containing both ct0 and auth_token to startAuth. startAuth reads
 * the numeric user id from the twid entry and builds a client from a placeholder account holding
 * the cookie. It then fetches that user over GraphQL on the IO dispatcher. Once the user confirms
 * in a second dialog, the account is stored, a login is logged to analytics, and the main activity
 * replaces this one.
 */
package com.fennoria.login_tw

import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.User
import twitter4j.graphql

class TwitterCookieLoginPresenter(private val activity: AppCompatActivity) : KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val accountRepository: AccountRepository by inject()
    private val activityProvider: ActivityProvider by inject()

    /**
     * Built lazily, so the provider is only created once startAuth first needs a client.
     */
    private val twitterInstanceProvider by lazy {
        TwitterInstanceProviderImpl()
    }

    private val logger = MyLogger("[Login]: ")

    /**
     * Runs only from the confirmation dialog's OK button, so nothing is stored until the user
     * agrees; the cookie is saved as the account's credential.
     */
    private fun addAccountAndLaunchFennoRia(
        user: User,
        cookie: String,
    ) {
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

        firebaseAnalytics.login("tw.cookie")

        logger.dd { "FennoRia start" }
        val startIntent = activityProvider.createMainActivityIntent(activity)
        // Finishing afterwards keeps Back from returning to the login screen.
        activity.startActivity(startIntent)
        activity.finish()
    }

    internal fun confirmToLoginAsAccount(
        user: User,
        cookie: String,
    ) {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setAppTitleWithIcon()
        // The prompt asks whether to add the account @screenName, naming the user the cookie
        // belongs to.
        builder.setMessage("アカウント @${user.screenName} を追加しますか？")
        builder.setPositiveButton(
            com.fennoria.common.R.string.common_ok,
        ) {
            addAccountAndLaunchFennoRia(user, cookie)
        }
        // Cancel just closes the dialog; the fetched user and cookie are dropped.
        builder.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        builder.show()
    }

    fun login() {
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setAppTitleWithIcon()

        val editText = EditText(activity)
        editText.setText("")
        editText.hint = "cookie"
        builder.setView(editText)
        builder.setPositiveButton(
            android.R.string.ok,
        ) {
            val cookie = editText.text.toString()
            // Only checks that both names appear somewhere in the text; the values are not
            // checked, and the twid entry is checked later in startAuth.
            if (cookie.contains("ct0=") && cookie.contains("auth_token=")) {
                startAuth(cookie)
            } else {
                Toast.makeText(activity, "正しいCookieを入力してください", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.show()

        // Registered after show() so the returned dialog's window is available to force the soft
        // keyboard open when the field gains focus.
        editText.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus && dialog != null) {
                    dialog.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
                    )
                }
            }

        // Requesting focus fires the listener above, so the keyboard appears without a tap.
        editText.requestFocus()
    }

    fun startAuth(cookie: String) {
        // Captures the digits after the URL-encoded "u=", e.g. "twid=u%3D12345;" yields "12345";
        // null when no twid entry matches.
        val userIdText =
            StringUtil.extractMatchString(
                "twid=u%3D(\\d+);?",
                cookie,
                null,
            )
        // toLongOrNull also gives null for digit runs too long to fit in a Long.
        val userId = userIdText?.toLongOrNull()
        if (userId == null) {
            logger.ee("userId is null: $userIdText")
            Toast.makeText(
                activity,
                "CookieからユーザーIDを取得できませんでした[${userIdText}]",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        activity.lifecycleScope.launch {
            // The id and screen name are placeholders because the real user is unknown until the
            // lookup below returns.
            val account =
                TPAccount(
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
            val twitter = twitterInstanceProvider.getTwitterInstance(account)
            logger.dd { "instance created" }
            val user =
                withContext(Dispatchers.IO) {
                    // Any exception from the gate or request is logged and turned into null, so
                    // every failure reaches the single "user is null" path.
                    try {
                        val gate = TPTwitterAPIGate(logger)
                        val user =
                            gate.call("graphql.getUserByRestId") {
                                twitter.graphql.getUserByRestId(userId).user
                            }
                        logger.dd { "user: @${user?.screenName}, id: ${user?.id}" }
                        user
                    } catch (e: Exception) {
                        logger.ee(e)
                        null
                    }
                }
            // lifecycleScope resumes on the main thread here, so the Toast and dialog may be shown
            // directly.
            if (user == null) {
                logger.dd { "user is null" }
                Toast.makeText(activity, "認証に失敗しました", Toast.LENGTH_SHORT).show()
                return@launch
            }
            confirmToLoginAsAccount(user, cookie)
        }
    }
}
