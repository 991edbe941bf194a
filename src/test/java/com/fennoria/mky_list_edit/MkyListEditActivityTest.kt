/*
 * Drives MkyListEditActivity under Robolectric against a local FediverseServer, with a Misskey
 * account for alice registered in fresh databases. Each test builds the editor from an intent that
 * carries alice's account id and instance name, and optionally a target list id. It then drains
 * the main looper until the screen finishes or its dialog closes. Results are checked both on the
 * returned intent and by reading alice's lists back through the Misskey client, so a save must
 * reach the server and not just the form. setUp must run before the helpers, since lists and
 * editIntent read alice.
 */
package com.fennoria.mky_list_edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.core_fediverse.util.Misskey4jUtil
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import misskey4j.api.request.UsersListsListRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The Misskey list editor against the fediverse stand-in: alice creates a list and renames it.
 */
@RunWith(RobolectricTestRunner::class)
class MkyListEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        // Opened before alice is added, since addNewAccount below writes into these databases.
        com.fennoria.db_impl.openFreshDatabases()
        // Port 0 lets the server pick a free port; the scheme is stripped because the account
        // takes a bare host.
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * A getter, so every read builds a Misskey instance for alice and blocks on get() for the
     * server's current lists.
     */
    private val lists
        get() = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]")).lists()
            .list(UsersListsListRequest.builder().build()).get().toList()

    /** The editor's intent for alice's account, on the given list or on a new one. */
    private fun editIntent(listId: String?): Intent {
        val intent = Intent(app, MkyListEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.value.toString())
            .putExtra("TAB_INSTANCE_NAME", alice.accountIdWIN.instanceName.rawValue)
        // Without TARGET_LIST_ID the editor starts on a new list; with it, the editor edits that
        // list, as createsAndRenamesAList relies on.
        if (listId != null) intent.putExtra("TARGET_LIST_ID", listId)
        return intent
    }

    /** Saves the form with the given name and waits until the screen closes; returns its result. */
    private fun save(extraListId: String?, name: String): Intent {
        val intent = editIntent(extraListId)
        val activity = Robolectric.buildActivity(MkyListEditActivity::class.java, intent).setup().get()
        // Lets work posted during setup run before the name is typed into the form.
        ShadowLooper.idleMainLooper()
        activity.findViewById<EditText>(R.id.name_edit)!!.setText(name)
        activity.findViewById<Button>(R.id.save)!!.performClick()
        // Saving completes off the main thread, so the loop sleeps and drains the looper for up to
        // 10 seconds; if the screen is still open after that, the asserts below fail.
        val until = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The tests read LIST_ID from this intent after a create and NEW_LIST_NAME after a rename.
        return shadowOf(activity).resultIntent
    }

    @Test
    fun createsAndRenamesAList() {
        val created = save(null, "Climbing club")
        // single throws unless exactly one list has this name, so the create must make one list.
        val list = lists.single { it.name == "Climbing club" }
        assertEquals(list.id, created.getStringExtra("LIST_ID"))

        val renamed = save(list.id, "Bouldering club")
        assertEquals("Bouldering club", renamed.getStringExtra("NEW_LIST_NAME"))
        // Filtering by the created id checks that the same list was renamed, not that a second
        // list was made with the new name.
        assertEquals(listOf("Bouldering club"), lists.filter { it.id == list.id }.map { it.name })
    }

    /** A name restored after the screen is recreated stays once the list has loaded again. */
    @Test
    fun keepsTheRestoredNameAfterTheListLoads() {
        val list = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]")).lists().create("Climbing club").get()
        val intent = editIntent(list.id)
        // The bundle plays the part of saved instance state, and setup(state) hands it to the
        // activity as it is created.
        val state = Bundle().apply { putString("NAME_EDIT_TEXT", "Bouldering club") }
        val activity = Robolectric.buildActivity(MkyListEditActivity::class.java, intent).setup(state).get()
        val until = System.currentTimeMillis() + 10_000
        // A null latest dialog makes the condition true, so the loop waits for a dialog to appear
        // and then to close. It stops once one exists and isShowing is false, or after 10 seconds.
        while (ShadowDialog.getLatestDialog()?.isShowing != false && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // The restored text must survive the load of the list, whose name on the server is still
        // "Climbing club".
        assertEquals("Bouldering club", activity.findViewById<EditText>(R.id.name_edit)!!.text.toString())
    }
}
