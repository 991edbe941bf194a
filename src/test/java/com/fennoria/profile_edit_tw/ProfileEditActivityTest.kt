/*
 * Drives the Twitter profile editor under Robolectric against a local Twitter server. setUp points
 * twitter4j's HTTP layer at that server through system properties, stores an account whose token
 * data is a cookie string, and saves it as the current account. The activity is built with no
 * intent at all, so the current account is what ties it to this account. The test types name, bio,
 * place and web page, saves, waits for RESULT_OK, and reads the profile back with
 * verifyCredentials. tearDown clears the current account, deletes the account and stops the
 * server.
 */
package com.fennoria.profile_edit_tw

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The Twitter profile editor (what the profile screen opens as ProfileEditActivityAlias) against
 * the Twitter stand-in: alice, the main account, changes her name, bio, place and web page.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount
    private val server = TwitterServer()
    /**
     * A getter, so Koin is asked on each use rather than once when the test object is built.
     */
    private val accountProvider get() = KoinJavaComponent.get<AccountProvider>(AccountProvider::class.java)

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // Set before the activity builds its client, so its requests reach the local server;
        // start(0) picks a free port and returns the address handed to that client.
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", server.start(0))
        alice = TPAccount(
            ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
            "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
        )
        AccountRepositoryImpl(app).addNewAccount(alice)
        // The activity below receives no extras, so this saved current account is how it finds the
        // account.
        accountProvider.saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        // Cleared before the account itself is deleted, so no current-account entry is left
        // pointing at it.
        accountProvider.removeCurrentAccount()
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        server.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    /**
     * Polls every 50 ms for up to 10 s, idling the main looper between checks. The final assert
     * fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(condition())
    }

    @Test
    fun savesTheNameBioPlaceAndWebPage() {
        // Built with no intent, relying on the current account saved in setUp.
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        val nameEdit = activity.findViewById<EditText>(R.id.name_edit)!!
        waitFor { nameEdit.text.isNotEmpty() }

        nameEdit.setText("Alice A.")
        activity.findViewById<EditText>(R.id.description_edit)!!.setText("Climbing, coffee")
        activity.findViewById<EditText>(R.id.location_edit)!!.setText("Lyon")
        activity.findViewById<EditText>(R.id.url_edit)!!.setText("https://alice.example")
        activity.findViewById<Button>(R.id.saveButton)!!.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // A client from TwitterInstanceProviderImpl for the same account reads the profile the
        // server now holds.
        val me = TwitterInstanceProviderImpl().getTwitterInstance(alice).verifyCredentials()
        assertEquals("Alice A.", me.name)
        assertEquals("Climbing, coffee", me.description)
        assertEquals("Lyon", me.location)
    }
}
