/*
 * Drives the direct message screen end to end against a local TwitterServer, signed in as alice
 * (id 1001). profileOf builds alice's main screen, asks it to show a user's timeline, builds the
 * deck from the intent that starts, and waits on its profile tab. openMessageScreen then taps the
 * message button and builds MessageComposeActivity from the next started intent. Sent messages are
 * checked on the server by reading bob's (1002) messages through his own Twitter instance.
 * Refusals are checked by the last toast and by no activity being started.
 */
package com.fennoria.compose

import com.fennoria.pf_tw.signInOnTwitterStandIn
import com.fennoria.pf_tw.signOutOfTwitterStandIn
import com.fennoria.pf_tw.twitterStandInAccount
import com.fennoria.pf_tw.waitUntil
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.pf_tw.profile.TwProfileFragment
import com.fennoria.shared_core.CS
import com.fennoria.stubs.twitter.TwitterServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

/**
 * The direct message screen as a Twitter profile's message button opens it
 * (ActivityProviderFullImpl.createMessageComposeActivityIntent), sending through MessagePostTask to
 * the Twitter stand-in's direct_messages/events/new.
 */
@RunWith(RobolectricTestRunner::class)
class MessageComposeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = TwitterServer()

    /**
     * Accounts are built from id and name on each call, while alice is built once lazily, so setUp
     * and tearDown use the same object.
     */
    private fun account(id: Long, name: String) = twitterStandInAccount(id, name)

    private val alice by lazy { account(1001, "alice") }

    @Before
    fun setUp() {
        // Signs alice in before each test. The two preferences are set false before any activity
        // is built.
        signInOnTwitterStandIn(server, alice)
        PreferenceManager.getDefaultSharedPreferences(app)
            .edit().putBoolean("UseAutoPager", false).putBoolean("UseOfficialAppForTweetOperation", false).commit()
    }

    @After
    fun tearDown() {
        // Undoes setUp's sign-in with the same alice instance.
        signOutOfTwitterStandIn(server, alice)
    }

    /**
     * A Twitter client acting as the given user; it reads or changes server state from that user's
     * side without going through any screen.
     */
    private fun twitter(id: Long, name: String) = TwitterInstanceProviderImpl().getTwitterInstance(account(id, name))

    /** From alice's main screen, [name]'s user deck; its profile tab once his relationship is loaded. */
    private fun profileOf(name: String): TwProfileFragment {
        val home = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        // This starts a new FennoRia through an intent instead of changing home; the next line
        // builds that activity from the captured intent.
        LaunchTwMainActivityPresenter(home, alice.accountId).showUserTimeline(false, ScreenName(name))
        val deck = Robolectric.buildActivity(FennoRia::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Finds the profile tab's index in the new deck; first throws if there is none.
        val position = (0 until deck.viewModel.tabCount).first { deck.viewModel.paneInfo(it).type == PaneType.TW_PROFILE }
        deck.viewModel.setCurrentTab(position)
        ShadowLooper.idleMainLooper()
        val profile = deck.mFragmentPagerAdapter!!.getFragment(position) as TwProfileFragment
        // The message button depends on the relationship, so the profile is returned only once the
        // relationship is loaded and no load job is running.
        waitUntil { profile.viewModel.relationship.value != null && !profile.pagerFragmentViewModel.isCurrentJobRunning() }
        return profile
    }

    private fun tapMessageButton(profile: TwProfileFragment) {
        profile.requireView().findViewById<View>(com.fennoria.pf_tw.R.id.send_dm_button)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The profile's message button, then the screen it starts. */
    private fun openMessageScreen(profile: TwProfileFragment): MessageComposeActivity {
        tapMessageButton(profile)
        // For a user who can't receive messages no intent is started; the second test checks that
        // case with assertNull.
        val intent = shadowOf(profile.requireActivity()).nextStartedActivity
        return Robolectric.buildActivity(MessageComposeActivity::class.java, intent).setup().get()
    }

    private fun MessageComposeActivity.send(text: String) {
        // Fills the body and taps the top submit button. Callers wait for the send itself by
        // polling isFinishing.
        findViewById<EditText>(R.id.body_edit)!!.setText(text)
        findViewById<View>(R.id.submit_button_top)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The picture button's menu, "select a picture", and the gallery answering with a 1x1 PNG. */
    private fun MessageComposeActivity.attachPicture() {
        findViewById<View>(R.id.picture_select_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        val listView = ShadowAlertDialog.getLatestAlertDialog().listView
        val labels = (0 until listView.adapter.count).map {
            listView.adapter.getView(it, null, listView).findViewById<TextView>(android.R.id.text1)!!
        }
        // The entry is picked by its label, not its position in the menu.
        labels.first { it.text.toString() == getString(R.string.write_view_picture_select) }.performClick()
        ShadowLooper.idleMainLooper()
        // The file the picture result points at, written to the activity's cache dir.
        val png = File(cacheDir, "picture.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }
        // Answers the picker the screen started for a result with the file's URI, as a gallery
        // would.
        val pick = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The attachment is not counted at once, so the test waits until the delegate counts one
        // file.
        waitUntil { mFileAttachDelegate.attachedFileCount == 1 }
    }

    @Test
    fun bobsProfileOpensTheMessageScreenForHimWhichSendsTextAndAPicture() {
        // The storage and image permissions are granted first, since the second send picks a
        // picture.
        shadowOf(app as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, CS.PERMISSION_READ_MEDIA_IMAGES_OR_EXTERNAL_STORAGE)
        val profile = profileOf("bob")

        val first = openMessageScreen(profile)
        assertEquals("@bob", first.supportActionBar!!.title.toString())
        first.send("hello bob")
        waitUntil { first.isFinishing }
        // The screen finishes with RESULT_OK after a successful send.
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)

        val second = openMessageScreen(profile)
        second.attachPicture()
        second.send("and a picture")
        waitUntil { second.isFinishing }

        // both reached bob from alice, the second with the uploaded picture
        val messages = twitter(1002, "bob").getDirectMessages(50).sortedBy { it.id }
        // Sorted by id, the text-only message comes first. Both messages go from 1001 to 1002,
        // with media counts 0 and then 1.
        assertEquals(listOf(1001L to 1002L, 1001L to 1002L), messages.map { it.senderId to it.recipientId })
        assertEquals("hello bob", messages[0].text)
        assertEquals(listOf(0, 1), messages.map { it.mediaEntities.size })
        // The second message has a URL appended after a space, so only the part before " http" is
        // compared.
        assertEquals("and a picture", messages[1].text.substringBefore(" http"))
    }

    @Test
    fun anEmptyMessageAndAUserTakingNoMessagesAreRefused() {
        val screen = openMessageScreen(profileOf("bob"))
        // An empty body is refused with a toast, and the screen stays open.
        screen.send("")
        assertEquals(app.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // carol blocks alice: her relationship allows no message, so the button only says so
        twitter(1003, "carol").createBlock(1001L)
        // Carol's profile is loaded after the block, so her relationship already reflects it.
        val carol = profileOf("carol")
        tapMessageButton(carol)
        assertEquals(app.getString(R.string.cannot_send_dm), ShadowToast.getTextOfLatestToast())
        // No intent was started, so the message screen never opened for carol.
        assertNull(shadowOf(carol.requireActivity()).nextStartedActivity)
        // Bob has no messages, so the refused empty send reached nothing.
        assertEquals(0, twitter(1002, "bob").getDirectMessages(50).size)
    }
}
