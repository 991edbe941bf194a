/*
 * Robolectric tests for NoteComposeActivity, opened with the account id and instance name of a
 * Misskey account that setUp adds to freshly opened databases and tearDown deletes again. The open
 * helper builds a fully set-up activity and can also pass RESTORE_DRAFT_KEY. The first test has
 * the start presenter refuse an empty body, then saves a draft and checks that a second activity
 * gets the same text back from the key. The second test shows the link picker dialog, recreates
 * the activity and checks that the dialog fragment is gone afterwards.
 */
package com.fennoria.publish_mky

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_mky.presenter.NoteStartPresenter
import com.fennoria.publish_mky.presenter.ShowLinkToOtherNoteMenuPresenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The Misskey compose screen as ActivityProviderFullImpl opens it (ACCOUNT_ID and INSTANCE_NAME).
 */
@RunWith(RobolectricTestRunner::class)
class NoteComposeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The token is set with copy. setUp stores this same value object, and tearDown removes it by
     * accountIdWIN, so every test starts from the same single account.
     */
    private val alice = TPAccount.of("2", "alice", "misskey.example", ServiceType.Misskey).copy(token = "token-alice")

    @Before
    fun setUp() {
        // This has to run before addNewAccount, so the account is written into the databases this
        // test uses.
        com.fennoria.db_impl.openFreshDatabases()
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
    }

    @After
    fun tearDown() {
        // Deleting by the same id that setUp added lets the next test add alice again.
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
    }

    /**
     * Passing null leaves out the draft extra entirely, so the screen opens empty. Any key makes
     * the screen try to restore that draft.
     */
    private fun open(draftKey: Long? = null): NoteComposeActivity {
        val intent = Intent(app, NoteComposeActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountId.rawValue)
            .putExtra("INSTANCE_NAME", alice.instanceName.rawValue)
        draftKey?.let { intent.putExtra("RESTORE_DRAFT_KEY", it) }
        // setup() runs the activity up to resumed, so binding, draftPresenter and the presenters
        // are ready before a test touches them.
        return Robolectric.buildActivity(NoteComposeActivity::class.java, intent).setup().get()
    }

    @Test
    fun anEmptyNoteIsRefusedAndADraftComesBack() {
        val first = open()
        // The body is still empty here, so the only effect checked is the input-body toast.
        NoteStartPresenter(first).startNote()
        assertEquals(app.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())

        first.binding.bodyEdit.setText("kept for later")
        // The key that saveToDraft returns is what open passes back as RESTORE_DRAFT_KEY.
        val key = first.draftPresenter.saveToDraft()
        // This is a new activity instance, so the text can only come from the saved draft.
        val second = open(key)
        assertEquals("kept for later", second.binding.bodyEdit.text.toString())
    }

    /** The picker of a note to link to closes when the screen is recreated (a rotation), without a crash. */
    @Test
    fun theNotePickerClosesWhenTheScreenIsRecreated() {
        val intent = Intent(app, NoteComposeActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountId.rawValue)
            .putExtra("INSTANCE_NAME", alice.instanceName.rawValue)
        val controller = Robolectric.buildActivity(NoteComposeActivity::class.java, intent).setup()
        // An empty array shows the picker with nothing to choose, which is enough to get the
        // dialog on screen.
        ShowLinkToOtherNoteMenuPresenter(controller.get()).showNoteSelectMenu(emptyArray())
        // Idling lets the dialog fragment commit and show before isShowing is read.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // recreate destroys and rebuilds the activity the way a rotation does. The lookup below
        // goes to the new instance's fragment manager.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("ShowLinkToOtherStatusMenuDialogFragment"))
    }
}
