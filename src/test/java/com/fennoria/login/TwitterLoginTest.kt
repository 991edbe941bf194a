/*
 * Runs OAuthActivity through a full Twitter sign-in against a local TwitterServer that is started
 * once for the class on a free port. System properties point twitter4j's HTTP client at that
 * server before any test runs. The activity obtains a request token and opens the authorize page.
 * The test posts the sign-in form as alice and delivers the redirect as a new intent. The activity
 * then obtains an access token, stores the account and opens the main screen.
 */
package com.fennoria.login

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import com.fennoria.login_tw.OAuthActivity
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Adding a Twitter account against the Twitter stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LoginTestApplication::class)
class TwitterLoginTest {

    @Test
    fun oauthInTheBrowserAddsTheAccountAndOpensTheMainScreen() {
        // CallbackUrl is the same constant the test application's FlavorConstants proxy returns
        // for getTwitterCallbackUrl.
        val controller = Robolectric.buildActivity(
            OAuthActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), OAuthActivity::class.java)
                .putExtra("FORCE_LOGIN", false)
                .putExtra("CallbackUrl", LoginTestApplication.TWITTER_CALLBACK_URL)
        ).setup()
        val activity = controller.get()

        // request token -> the authorize page in the browser
        var browser: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        // The request token from the authorize URL has to go back in the form so the server can
        // tie the approval to it.
        val requestToken = browser!!.data!!.getQueryParameter("oauth_token")!!

        // the user signs in as alice; the server sends the browser to the callback
        val answer = submitForm("$base/oauth/authorize", mapOf("oauth_token" to requestToken, "screen_name" to "alice", "allow" to "Authorize app"))
        // submitForm does not follow redirects, so Location is the app callback carrying the
        // verifier.
        val callback = answer.getHeaderField("Location")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))

        // access token -> the account is stored and the main screen opens
        var next: Intent? = null
        // The same activity receives the callback, so its next started intent follows the
        // access-token step.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals("createMainActivityIntent", next!!.action)
        // The account is looked up under the id "1001" on "twitter.com", which is where the
        // server's alice is expected to be stored.
        val account = get<AccountRepository>(AccountRepository::class.java)
            .getAccountByAccountId(AccountIdWIN.of("1001", "twitter.com"))!!
        assertEquals("alice", account.screenName.rawValue)
        assertEquals(ServiceType.Twitter, account.serviceType)
        // The consumer key comes from the FlavorConstants proxy's answer to getTwitterConsumerKey.
        assertEquals("consumer-key", account.consumerKey)
        // The access token begins with the user id followed by a dash, for example "1001-".
        assertEquals(true, account.token.startsWith("1001-"))
        assertEquals(true, activity.isFinishing)
    }

    companion object {
        private val server = TwitterServer()
        private lateinit var base: String

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // base is the URL of the free port, used both by twitter4j and by submitForm.
            base = server.start(0)
            // These properties are set before any test runs, so twitter4j's client sends its
            // requests to the local server.
            System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
            System.setProperty("twitter4j.http.localServer", base)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // The server is stopped and the local-server property cleared once every test in the
            // class has run.
            server.stop()
            System.clearProperty("twitter4j.http.localServer")
        }
    }
}
