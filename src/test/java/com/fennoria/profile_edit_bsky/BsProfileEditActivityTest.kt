/*
 * Drives the Bluesky profile editor under Robolectric against a local Bluesky server. setUp
 * creates a real session for the test account and stores the account, so the activity can find it
 * from the ACCOUNT_ID extra. Each test builds the activity, gets its view model through a
 * SavedStateViewModelFactory with the activity as owner, and edits through the view model. It then
 * checks the outcome either by reading the profile back over the API or by reading the view
 * model's fields. tearDown deletes the account and stops the server, so each test starts from a
 * fresh database and a fresh server.
 */
package com.fennoria.profile_edit_bsky

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.actor.ActorGetProfileRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service

/**
 * The Bluesky profile editor against the Bluesky stand-in (bsky.social on this machine, see
 * BlueskyServer): alice changes her display name and description and the screen closes.
 */
@RunWith(RobolectricTestRunner::class)
class BsProfileEditActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        // Opened before anything is stored, so the account added below goes into this test's
        // databases.
        com.fennoria.db_impl.openFreshDatabases()
        BlueskyServer.start(443)
        val session = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = BlueskyServer.ALICE
                password = BlueskyServer.PASSWORD
            }
        ).data
        // The session's DID becomes the account id, and the access and refresh JWTs go into token
        // and tokenSecret. The tests later query the profile with alice.token, so that field has
        // to hold the access JWT.
        alice = TPAccount.of(session.did, BlueskyServer.ALICE, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * Polls every 50 ms for up to 10 s of wall time, idling the main looper each round so
     * callbacks posted from background work run. The closing assertTrue reports a condition that
     * never held as a test failure, not as a hang.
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
    fun savesTheDisplayNameAndDescription() {
        val intent = Intent(app, BsProfileEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.rawValue)
        val activity = Robolectric.buildActivity(BsProfileEditActivity::class.java, intent).setup().get()
        // ViewModelProvider returns the instance already held in the activity's ViewModelStore for
        // this class if the screen created one; otherwise it creates a new one.
        val viewModel = ViewModelProvider(activity, SavedStateViewModelFactory(app, activity))[BsProfileEditActivityViewModel::class.java]
        // Edits start only after loading ends, so the test's values are set after the profile has
        // been read.
        waitFor { !viewModel.loading }

        viewModel.changeDisplayName("Alice on Bluesky")
        viewModel.changeDescription("Skies and boulders")
        // Waiting for isFinishing is how the test learns that the save path has completed.
        viewModel.onSaveButtonClicked()
        waitFor { activity.isFinishing }

        // Reads the profile from the server with the access token, so the assertions check what
        // was stored, not the view model's state.
        val profile = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).actor().getProfile(
            ActorGetProfileRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = alice.accountIdWIN.accountId.rawValue }
        ).data
        assertEquals("Alice on Bluesky", profile.displayName)
        assertEquals("Skies and boulders", profile.description)
    }

    /**
     * The process was killed while the editor was in the background: the screen comes back from
     * its saved state with a new view model, and saving still works.
     */
    @Test
    fun savesAfterTheScreenIsRestoredFromSavedState() {
        val intent = Intent(app, BsProfileEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.rawValue)
        val first = Robolectric.buildActivity(BsProfileEditActivity::class.java, intent).setup()
        val firstViewModel = ViewModelProvider(first.get(), SavedStateViewModelFactory(app, first.get()))[BsProfileEditActivityViewModel::class.java]
        waitFor { !firstViewModel.loading }
        // Mimics a background kill: pause, stop, save the instance state into this bundle, then
        // destroy. The bundle is all that reaches the second activity.
        val state = Bundle()
        first.pause().stop().saveInstanceState(state).destroy()

        // setup(state) hands the bundle to the create and restore steps, so this activity is
        // rebuilt from saved state.
        val activity = Robolectric.buildActivity(BsProfileEditActivity::class.java, intent).setup(state).get()
        // A new activity has a new ViewModelStore, so this is a different instance from
        // firstViewModel.
        val viewModel = ViewModelProvider(activity, SavedStateViewModelFactory(app, activity))[BsProfileEditActivityViewModel::class.java]
        waitFor { !viewModel.loading }
        viewModel.changeDisplayName("Alice restored")
        viewModel.onSaveButtonClicked()
        waitFor { activity.isFinishing }

        val profile = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).actor().getProfile(
            ActorGetProfileRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = alice.accountIdWIN.accountId.rawValue }
        ).data
        assertEquals("Alice restored", profile.displayName)
    }

    /** Removing the banner reloads the profile, and the name typed before stays in the field. */
    @Test
    fun keepsTheTypedNameWhenTheBannerIsRemoved() {
        val intent = Intent(app, BsProfileEditActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountIdWIN.accountId.rawValue)
        val activity = Robolectric.buildActivity(BsProfileEditActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity, SavedStateViewModelFactory(app, activity))[BsProfileEditActivityViewModel::class.java]
        waitFor { !viewModel.loading }

        viewModel.changeDisplayName("Alice on Bluesky")
        // Passing null as the image is the removal case this test covers.
        viewModel.saveOrRemoveBannerImage(null, activity)
        // the reload waits 500 ms on the main looper's clock
        waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); viewModel.progressMessage.value == null }
        // Checked on the view model, not the server: nothing was saved, so only the field's state
        // after the reload matters.
        assertEquals("Alice on Bluesky", viewModel.displayName)
    }
}
