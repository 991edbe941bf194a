/*
 * Drives MstListEditActivity under Robolectric against a local FediverseServer, with a Mastodon
 * account for alice registered in fresh databases. save opens the editor and, for an existing
 * list, waits for its title to load into the form. It then types the new name, sets the
 * replies-policy radio button and clicks save, and drains the main looper until the screen
 * finishes with RESULT_OK. The asserts read alice's lists back through the Mastodon client and
 * check title, id and replies policy on the server. List ids here are Long, so the intent and the
 * result use long extras.
 */
package com.fennoria.mst_list_edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_core.util.Mastodon4jUtil
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.MstListRepliesPolicy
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
 * The Mastodon list editor against the fediverse stand-in: alice creates a list and renames it.
 */
@RunWith(RobolectricTestRunner::class)
class MstListEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // Port 0 picks a free port; the account takes the host without its scheme.
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * A getter, so every read runs a fresh lists request for alice; part holds the lists from the
     * response.
     */
    private val lists
        get() = Mastodon4jUtil.getMastodonClient(alice.accountIdWIN, MyLogger("[test]")).lists.getLists().execute().value.part

    /** The editor's intent for alice's account, on the given list or on a new one. */
    private fun editIntent(listId: Long?): Intent {
        val intent = Intent(app, MstListEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.value.toString())
            .putExtra("TAB_INSTANCE_NAME", alice.accountIdWIN.instanceName.rawValue)
        // Passed as a Long extra; with a null id the extra is left out and the editor starts on a
        // new list.
        if (listId != null) intent.putExtra("TARGET_LIST_ID", listId)
        return intent
    }

    /** Saves the form with the given name and waits until the screen closes; returns its result. */
    private fun save(extraListId: Long?, name: String, followedOnly: Boolean): Intent {
        val intent = editIntent(extraListId)
        val activity = Robolectric.buildActivity(MstListEditActivity::class.java, intent).setup().get()
        val nameEdit = activity.findViewById<EditText>(R.id.name_edit)!!
        // an edited list's name is loaded into the form (off the main thread) before it is typed over
        val loadedBy = System.currentTimeMillis() + 10_000
        // The do-while drains the looper at least once. For a new list, extraListId is null and
        // the loop ends after that first pass. For an existing list it waits up to 10 seconds for
        // the name field to become non-empty.
        do {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        } while (extraListId != null && nameEdit.text.isEmpty() && System.currentTimeMillis() < loadedBy)
        nameEdit.setText(name)
        // Checking replies_policy_followed is what gives the created list the Followed policy
        // asserted below.
        activity.findViewById<RadioButton>(R.id.replies_policy_followed)!!.isChecked = followedOnly
        activity.findViewById<Button>(R.id.save)!!.performClick()
        val until = System.currentTimeMillis() + 10_000
        // Saving finishes off the main thread, so this polls for up to 10 seconds; if the screen
        // is still open, the asserts below fail.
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
        val created = save(null, "Climbing club", followedOnly = true)
        // single throws unless exactly one of alice's lists has this title.
        val list = lists.single { it.title == "Climbing club" }
        // The -1 default makes a missing LIST_ID fail the comparison instead of throwing.
        assertEquals(list.id, created.getLongExtra("LIST_ID", -1))
        assertEquals(MstListRepliesPolicy.Followed, list.repliesPolicy)

        // On the rename, only the title is asserted afterwards, not the replies policy.
        val renamed = save(list.id, "Bouldering club", followedOnly = false)
        assertEquals("Bouldering club", renamed.getStringExtra("NEW_LIST_NAME"))
        // Filtering by id proves the same list was renamed rather than a new one added.
        assertEquals(listOf("Bouldering club"), lists.filter { it.id == list.id }.map { it.title })
    }

    /** A name restored after the screen is recreated stays once the list has loaded again. */
    @Test
    fun keepsTheRestoredNameAfterTheListLoads() {
        // The list is created directly through the client with the List policy, so the editor
        // opens on an existing list without going through save.
        val list = Mastodon4jUtil.getMastodonClient(alice.accountIdWIN, MyLogger("[test]")).lists
            .createList("Climbing club", MstListRepliesPolicy.List).execute().value
        val intent = editIntent(list.id)
        val state = Bundle().apply { putString("NAME_EDIT_TEXT", "Bouldering club") }
        val activity = Robolectric.buildActivity(MstListEditActivity::class.java, intent).setup(state).get()
        val until = System.currentTimeMillis() + 10_000
        // A null latest dialog keeps the loop going, so it waits for the loading dialog to appear
        // and then to close, for at most 10 seconds.
        while (ShadowDialog.getLatestDialog()?.isShowing != false && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // The restored "Bouldering club" must win over the title "Climbing club" that is loaded
        // from the server.
        assertEquals("Bouldering club", activity.findViewById<EditText>(R.id.name_edit)!!.text.toString())
    }
}
