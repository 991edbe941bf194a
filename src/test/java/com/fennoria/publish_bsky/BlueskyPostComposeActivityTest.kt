/*
 * Drives the Bluesky compose screen under Robolectric against a local Bluesky server. A real
 * session for the test account is stored through Koin's AccountRepository. open builds the
 * activity from ACCOUNT_ID and INSTANCE_NAME plus any extras a test adds, and startPost runs
 * BlueskyPostStartPresenter directly. idleUntil drives the main looper while background loads
 * finish. The tests cover toast refusals (empty body, over 300 counted characters), saving and
 * restoring a draft together with its reply setting, reply mode hiding the gate buttons, and a
 * full send through WorkManager checked against the author feed.
 */
package com.fennoria.publish_bsky

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.auth_api.AccountRepository
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_bsky.model.ThreadgateValue
import com.fennoria.publish_bsky.presenter.BlueskyPostStartPresenter
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetAuthorFeedRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import java.util.concurrent.Executors

/**
 * The Bluesky compose screen as ActivityProviderFullImpl opens it (ACCOUNT_ID and INSTANCE_NAME),
 * alice signed in on the Bluesky stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BlueskyPostComposeActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One client for the local server, shared by setUp and the tests' server-side checks.
     */
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        BlueskyServer.start(443)
        val session = bsky.server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = BlueskyServer.ALICE
                password = BlueskyServer.PASSWORD
            }
        ).data
        alice = TPAccount.of(session.did, BlueskyServer.ALICE, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
        // Stored through the AccountRepository in Koin's global context rather than a new
        // AccountRepositoryImpl.
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
    }

    @After
    fun tearDown() {
        // WorkManager keeps its instance in a static; the next test's application gets its own
        WorkManagerImpl.setDelegate(null)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * The extras lambda runs after the account extras are put, so a test can add its own keys or
     * override these.
     */
    private fun open(extras: Intent.() -> Unit = {}): BlueskyPostComposeActivity {
        val intent = Intent(app, BlueskyPostComposeActivity::class.java)
            .putExtra("ACCOUNT_ID", alice.accountId.rawValue)
            .putExtra("INSTANCE_NAME", alice.instanceName.rawValue)
            .apply(extras)
        return Robolectric.buildActivity(BlueskyPostComposeActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper until the condition holds (the screen loads on background threads). */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Idles before each check, so a condition met on the first pass returns without sleeping.
        // After 10 s, check throws IllegalStateException with "timed out".
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun startPost(activity: BlueskyPostComposeActivity) {
        // The presenter is built on the activity and started directly. Idling afterwards runs
        // whatever it posted to the main looper, so its toasts and dialogs exist before the
        // assertions.
        BlueskyPostStartPresenter(activity).startPost()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anEmptyPostIsRefusedAndADraftComesBackWithWhoMayReply() {
        val first = open()
        startPost(first)
        // With nothing typed, the latest toast is the write_view_input_body prompt.
        assertEquals(app.getString(R.string.write_view_input_body), ShadowToast.getTextOfLatestToast())

        first.binding.bodyEdit.setText("kept for later")
        // Set directly on mReplyData so the draft has a threadgate value to carry across.
        first.mReplyData.threadgateValue = ThreadgateValue.nobody
        // saveToDraft returns the key that the RESTORE_DRAFT_KEY extra takes.
        val key = first.draftPresenter.saveToDraft()
        // Both the body text and the threadgate value must come back from that key alone.
        val second = open { putExtra("RESTORE_DRAFT_KEY", key) }
        assertEquals("kept for later", second.binding.bodyEdit.text.toString())
        assertEquals(ThreadgateValue.nobody, second.mReplyData.threadgateValue)
    }

    @Test
    fun aPostOverThreeHundredCountedCharactersIsRefused() {
        val activity = open()
        // 301 one-letter characters is one over the 300 named in the expected error message.
        activity.binding.bodyEdit.setText("a".repeat(301))
        startPost(activity)
        assertEquals(app.getString(R.string.write_view_body_length_error, 300), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReplyShowsItsTargetAndOffersNoThreadgateOrPostgate() {
        // The parent is created directly over the API, so the reply target exists on the server
        // before the screen loads it.
        val parent = bsky.feed().post(
            FeedPostRequest(BearerTokenAuthProvider(alice.token)).also { it.text = "parent" }
        ).data

        val activity = open { putExtra("IN_REPLY_TO_POST_URI", parent.uri) }

        // The gate buttons are already hidden after setup. The quoted target appears only after
        // the parent has loaded in the background, which is why that check goes through idleUntil.
        assertEquals(View.GONE, activity.binding.threadgateButton.visibility)
        assertEquals(View.GONE, activity.binding.postgateButton.visibility)
        idleUntil { activity.binding.quoteComposeView.visibility == View.VISIBLE }
    }

    @Test
    fun aPostTypedOnTheScreenIsSentOnceThePreviewIsConfirmed() {
        // The delegate is cleared so that initialize, which refuses an already-initialised
        // WorkManager, can set one up for this test's application. Single-thread executors run the
        // worker off the main thread.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        val activity = open()
        activity.binding.bodyEdit.setText("from the screen")

        startPost(activity)
        // Sending shows a confirmation dialog first; clicking its positive button is what queues
        // the post.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val workManager = WorkManager.getInstance(app)
        // Waits for every item under the unique name bluesky_post_worker to succeed. The
        // isNotEmpty check is needed because all() is true on an empty list, which would pass
        // before anything was queued.
        idleUntil {
            val infos = workManager.getWorkInfosForUniqueWork("bluesky_post_worker").get()
            infos.isNotEmpty() && infos.all { it.state == WorkInfo.State.SUCCEEDED }
        }
        // Keeps only the text of each post in the author feed; records that are not feed posts
        // give null and never match.
        val texts = bsky.feed().getAuthorFeed(
            FeedGetAuthorFeedRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = alice.accountId.rawValue }
        ).data.feed.map { it.post.record?.asFeedPost?.text }
        assertTrue("from the screen" in texts)
    }
}
