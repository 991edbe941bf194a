/*
 * Turns the HTML of a logged-in Taittsuu page, plus its cookie, into a saved account. startAuth
 * launches a coroutine that runs startAuthIn. startAuthIn scrapes the access token, screen name
 * and user id from the HTML, then checks them with an API request on the IO dispatcher. On status
 * 200 it asks the user to confirm, and only then addAccountAndLaunchFennoRia saves the account and
 * opens the main screen. Any failure becomes an exception that startAuth shows as a toast.
 */
package com.fennoria.login.taittsuu

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.R
import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login.ui.LoginActivity
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.MyLogger
import jp.quasatro.util.OkHttp3Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import brisatro.TaittsuuException

class TaittsuuLoginDelegate(private val activity: LoginActivity) : KoinComponent {
    private val flavorConstants: FlavorConstants by inject()
    private val accountRepository: AccountRepository by inject()
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()
    private val logger = MyLogger("[Login]: ")

    private fun addAccountAndLaunchFennoRia(
        screenName: String,
        accessToken: String,
        userId: String,
        cookie: String
    ) {
        // The cookie is stored in the authClientSecret slot and the access token in
        // authAccessToken, while the token-secret and client-key slots stay empty.
        accountRepository.addNewAccount(
            accountId = AccountId(userId),
            screenName = ScreenName(screenName),
            instanceName = InstanceName.taittsuu,
            authAccessToken = accessToken,
            authAccessTokenSecret = "",
            authClientKey = "",
            authClientSecret = cookie,
            serviceType = ServiceType.Taittsuu,
        )
        firebaseAnalytics.login("tai.cookie")

        // TwitPaneへ
        logger.dd("FennoRia start")
        val intent = activity.activityProvider.createMainActivityIntent(activity)
        activity.startActivity(intent)
        // Finishing the login activity after starting the main one means Back does not return to
        // the login screen.
        activity.finish()
    }

    private fun confirmToLoginAsAccount(screenName: String, onConfirmed: () -> Unit) {
        createIconAlertDialogBuilderFromIconProvider(activity).apply {
            setAppTitleWithIcon()
            setMessage("アカウント @$screenName を追加しますか？")
            setPositiveButton(R.string.common_ok) { onConfirmed() }
            setNegativeButton(R.string.common_cancel)
            // This button does not add the shown account and restarts the Taittsuu login flow
            // instead.
            setNeutralButton(
                "別アカウントでログインする"
            ) {
                TaittsuuLoginDialogPresenter.startTaittsuuLogin(activity, true)
            }
        }.show()
    }

    /**
     * Each value is the text between `key" content="` and the next double quote, so `my-user-id"
     * content="42"` yields 42. An empty result, such as content="", throws TaittsuuException
     * before any network call.
     */
    private suspend fun startAuthIn(cookie: String, html: String) {
        // accessToken
        val accessToken = html.substringAfter("access-token\" content=\"").substringBefore("\"")
            .also { logger.dd("accessToken: (${it.length} chars)") }
            .ifEmpty {
                logger.ee("accessToken not found")
                throw TaittsuuException("Access-token not found")
            }

        // screenName
        val screenName = html.substringAfter("my-screen-name\" content=\"").substringBefore("\"")
            .also { logger.dd("screenName: $it") }
            .ifEmpty {
                logger.ee("screenName not found")
                throw TaittsuuException("Screen name not found")
            }

        // userId
        val userId = html.substringAfter("my-user-id\" content=\"").substringBefore("\"")
            .also { logger.dd("userId: $it") }
            .ifEmpty {
                logger.ee("userId not found")
                throw TaittsuuException("User id not found")
            }

        // https://innerapi4.taittsuu.com/api/v0.1/users/{screenName}/taiitsus からレスポンス200が返ってくるかどうかで確認する
        val res = withContext(Dispatchers.IO) {
            // Any exception from the request, including connection failures, becomes a null
            // response, so it reaches the error branch below instead of escaping from here.
            try {
                OkHttp3Util.getUrlResponseWithRedirect(
                    activity.asMainOkHttpClientProvider().provideOkHttpClient,
                    "https://innerapi4.taittsuu.com/api/v0.1/users/$screenName/taiitsus"
                ) {
                    it.addHeader("X-Access-Token", accessToken)
                    // A missing API key is sent as an empty header rather than left out, and only
                    // its length is logged.
                    val apiKey = flavorConstants.taittsuuApiKey.orEmpty()
                        .also { apikey -> logger.dd("API Key: (${apikey.length} chars)") }
                    it.addHeader("X-Api-Key", apiKey)
                }
            } catch (e: Exception) {
                logger.ee(e)
                null
            }
        }.also { logger.dd("res: $it") }

        // Only status 200 counts as success. A 401 or a null response throws with its code and
        // message, which startAuth shows to the user.
        if (res != null && res.code == 200) {
            // show() returns at once, so startAuthIn finishes before anything is saved, and the
            // account is added only if OK is tapped.
            confirmToLoginAsAccount(screenName) {
                addAccountAndLaunchFennoRia(screenName, accessToken, userId, cookie)
            }
        } else {
            logger.ee("res.code: ${res?.code}")
            throw TaittsuuException("Cannot login to taittsuu: ${res?.code} ${res?.message}")
        }
    }

    fun startAuth(cookie: String, html: String) {
        // The coroutine is bound to the activity's lifecycle, so it is cancelled if the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            try {
                startAuthIn(cookie, html)
            } catch (e: Exception) {
                logger.ee(e)
                // Parsing and request-check failures all end here as a short toast carrying the
                // exception message.
                Toast.makeText(
                    activity,
                    "認証に失敗しました[${e.message}]",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
