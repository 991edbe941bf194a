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

    @Test
    fun savesTheNameAndBio() {
        val intent = Intent(app, MkyProfileEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.value)
            .putExtra("INSTANCE_NAME", alice.accountIdWIN.instanceName.rawValue)
        val activity = Robolectric.buildActivity(MkyProfileEditActivity::class.java, intent).setup().get()
        val nameEdit = activity.findViewById<EditText>(R.id.name_edit)!!
        waitFor { nameEdit.text.isNotEmpty() }

        nameEdit.setText("Alice the climber")
        activity.findViewById<EditText>(R.id.description_edit)!!.setText("Boulders on weekends")
        activity.findViewById<Button>(R.id.saveButton)!!.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        val me = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]")).accounts().i(IRequest.builder().build()).get()
        assertEquals("Alice the climber", me.name)
        assertEquals("Boulders on weekends", me.description)
    }
}
