/*
 * Drives BlueskyLoginFragment through its view model against the local BlueskyServer. The server
 * is started before each test and stopped after it. The fragment sits in a plain
 * AppCompatActivity, and login fills the handle and password before pressing the button. On
 * success the activity finishes, the next intent carries the action named after the
 * ActivityProvider method, and exactly one Bluesky account is stored. On failure a toast appears
 * and nothing is stored or opened.
 */
package com.fennoria.login

import androidx.appcompat.app.AppCompatActivity
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.login_fediverse.bluesky.BlueskyLoginFragment
import com.fennoria.login_fediverse.bluesky.BlueskyLoginFragmentViewModel
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Adding a Bluesky account with a handle and an app password against the Bluesky stand-in
 * (bsky.social on this machine: the JVM settings of surefire's argLine).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LoginTestApplication::class)
class BlueskyLoginTest {

    /**
     * This is a getter, so every read asks the Koin container that the current test's application
     * started.
     */
    private val accountRepository get() = get<AccountRepository>(AccountRepository::class.java)
    private lateinit var activity: AppCompatActivity
    private lateinit var viewModel: BlueskyLoginFragmentViewModel

    @Before
    fun setUp() {
        // The server has to be running before the login button is pressed; stopping it in tearDown
        // frees port 443 for the next test.
        BlueskyServer.start(443)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = BlueskyLoginFragment.newInstance(2)
        // commitNow creates the fragment synchronously, so its viewModel can be read on the next
        // line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        viewModel = fragment.viewModel
    }

    @After
    fun tearDown() {
        BlueskyServer.stop()
    }

    /**
     * Both fields must be set before the click, since onLoginButtonClicked works from their
     * current values.
     */
    private fun login(handle: String, password: String) {
        viewModel.userNameOrMailAddress.value = handle
        viewModel.password.value = password
        viewModel.onLoginButtonClicked()
    }

    @Test
    fun handleAndAppPasswordAddTheAccountAndOpenTheMainScreen() {
        login("alice.bsky.social", BlueskyServer.PASSWORD)

        // The request runs in the background, so the main looper is idled until the screen closes
        // itself.
        waitUntil { activity.isFinishing }
        // The test application's ActivityProvider proxy answers every method with an Intent whose
        // action is the method's name.
        assertEquals("createMainActivityIntent", shadowOf(activity).nextStartedActivity.action)
        // single() fails on zero or on several accounts, so a duplicate save would also fail here.
        val account = accountRepository.accounts.single()
        assertEquals(ServiceType.Bluesky, account.serviceType)
        assertEquals("alice.bsky.social", account.screenName.rawValue)
        // The full handle stays the screen name, while the instance is recorded as bsky.social.
        assertEquals("bsky.social", account.instanceName.rawValue)
        // The account id is the server's did: identifier, not the handle.
        assertTrue(account.accountId.rawValue.startsWith("did:"))
        assertTrue(account.token.isNotEmpty() && account.tokenSecret.isNotEmpty())
    }

    @Test
    fun aWrongPasswordIsShownAndNothingIsStored() {
        login("alice.bsky.social", "wrong")

        // A failed login does not finish the activity, so the test waits for the toast.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"))
        assertTrue(accountRepository.accounts.isEmpty())
        // null means no screen was started after the failure.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
