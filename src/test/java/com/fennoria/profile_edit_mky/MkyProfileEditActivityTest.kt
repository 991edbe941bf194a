/*
 * Drives the Misskey profile editor through its views under Robolectric, against a local fediverse
 * server started on a free port. setUp stores a Misskey account with a fixed token for that host.
 * openEditor starts the activity and returns only once the name field has been filled from the
 * server. Each test types into the fields, clicks save, waits for the activity to finish, and
 * reads the account back through me(). tearDown deletes the account and stops the server.
 */
package com.fennoria.profile_edit_mky

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.core_fediverse.util.Misskey4jUtil
import fediverse.server.FediverseServer
import misskey4j.api.request.i.IRequest
import misskey4j.api.request.i.IUpdateRequest
import misskey4j.entity.Field
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The Misskey profile editor against the fediverse stand-in: alice changes her name and bio.
 */
@RunWith(RobolectricTestRunner::class)
class MkyProfileEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        // copy sets the token that both the editor and me() send with each request.
        alice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(condition())
    }

    private fun openEditor(): MkyProfileEditActivity {
        // This editor takes the account id and the instance name as two separate extras.
        val intent = Intent(app, MkyProfileEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.value)
            .putExtra("INSTANCE_NAME", alice.accountIdWIN.instanceName.rawValue)
        val activity = Robolectric.buildActivity(MkyProfileEditActivity::class.java, intent).setup().get()
        // A non-empty name field shows the profile has loaded; typing earlier would race with the
        // load.
        waitFor { activity.findViewById<EditText>(R.id.name_edit)!!.text.isNotEmpty() }
        return activity
    }

    /**
     * Builds a client through the app's own Misskey4jUtil for this account, so it uses the same
     * host and token as the editor.
     */
    private fun me() = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]")).accounts().i(IRequest.builder().build()).get()

    @Test
    fun savesTheNameAndBio() {
        val activity = openEditor()
        val nameEdit = activity.findViewById<EditText>(R.id.name_edit)!!

        nameEdit.setText("Alice the climber")
        activity.findViewById<EditText>(R.id.description_edit)!!.setText("Boulders on weekends")
        activity.findViewById<Button>(R.id.saveButton)!!.performClick()
        waitFor { activity.isFinishing }
        // The shadow reports the result code the activity set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        val me = me()
        assertEquals("Alice the climber", me.name)
        assertEquals("Boulders on weekends", me.description)
    }

    @Test
    fun emptyingEveryFieldRowRemovesTheFields() {
        // Seeds exactly one profile field on the server before the editor opens, so the editor has
        // one field row to show.
        val site = Field().also { it.name = "site"; it.value = "example.org" }
        Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]")).accounts()
            .iUpdate(IUpdateRequest.builder().fields(listOf(site)).build()).get()
        val activity = openEditor()
        // findViewById returns the first view with this id, which here is the only field row.
        val fieldName = activity.findViewById<EditText>(ProfileEditMkyResources.id.nameEditText)!!
        // Waits for the row to be filled from the server before clearing it.
        waitFor { fieldName.text.toString() == "site" }

        // Clears both the name and the value of the only row, which is the "every row" of the
        // test's name.
        fieldName.setText("")
        activity.findViewById<EditText>(ProfileEditMkyResources.id.valueEditText)!!.setText("")
        activity.findViewById<Button>(R.id.saveButton)!!.performClick()
        waitFor { activity.isFinishing }

        // Passes only if the server stores no field at all, blank or otherwise.
        assertTrue(me().fields.isEmpty())
    }
}
