/*
 * Runs ListEditActivity under Robolectric against a local TwitterServer. setUp points twitter4j's
 * HTTP at the server through system properties, then stores alice's account; tearDown removes the
 * account and stops the server. The test drives the form through save, which returns the screen's
 * result intent. It then checks that intent against the lists the server reports for alice through
 * a twitter4j instance.
 */
package com.fennoria.tw_list_edit

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The Twitter list editor against the Twitter stand-in: alice creates a private list and renames it.
 */
@RunWith(RobolectricTestRunner::class)
class ListEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount

    private val server = TwitterServer()

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        // The value start returns is handed to twitter4j as the local server its HTTP client sends
        // requests to.
        System.setProperty("twitter4j.http.localServer", server.start(0))
        alice = TPAccount(
            ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
            "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
        )
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        server.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    /**
     * A getter, so every read asks the server again and sees the lists as they are after the
     * latest save; 1001 matches alice's account id.
     */
    private val lists
        get() = TwitterInstanceProviderImpl().getTwitterInstance(alice).getUserLists(1001L).toList()

    /** Saves the form with the given name and waits until the screen closes; returns its result. */
    private fun save(extraListId: Long?, name: String, private: Boolean): Intent {
        val intent = Intent(app, ListEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.value.toString())
        // Without TARGET_LIST_ID the screen creates a list; with it, as in the rename step, it
        // edits that list.
        if (extraListId != null) intent.putExtra("TARGET_LIST_ID", extraListId)
        val activity = Robolectric.buildActivity(ListEditActivity::class.java, intent).setup().get()
        // Lets work the screen posted while starting run before the form is filled in.
        ShadowLooper.idleMainLooper()
        activity.findViewById<EditText>(R.id.name_edit)!!.setText(name)
        activity.findViewById<RadioButton>(if (private) R.id.privacy_private else R.id.privacy_public)!!.isChecked = true
        activity.findViewById<Button>(R.id.save)!!.performClick()
        // The save does not finish within performClick. The loop waits up to 10 000 ms, idling the
        // main looper every 50 ms so posted callbacks can finish the screen. If the deadline
        // passes, the assertion below fails instead of the test hanging.
        val until = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun createsAndRenamesAList() {
        val created = save(null, "Climbing club", private = true)
        // single throws if the server holds no list, or more than one, with this name.
        val list = lists.single { it.name == "Climbing club" }
        assertEquals(list.id, created.getLongExtra("LIST_ID", -1))
        assertFalse(list.isPublic)

        val renamed = save(list.id, "Bouldering club", private = true)
        assertEquals("Bouldering club", renamed.getStringExtra("NEW_LIST_NAME"))
        // Filtering by the same id and comparing names checks that the list was renamed in place
        // rather than a new one created beside it.
        assertEquals(listOf("Bouldering club"), lists.filter { it.id == list.id }.map { it.name })
    }
}
