/*
 * Runs TootPostWorker through WorkManager against a local FediverseServer, using a Mastodon
 * account whose instance name is that server's host. post builds the Data keys the compose screen
 * sends, including a new idempotency key on every call, enqueues the work and polls
 * "toot_post_worker" until every run has finished successfully. The tests then read the server
 * through Mastodon4j, the event log through the Koin-provided EventLogDataStore, the toast and the
 * notifications. setUp must start the server before building the account, and must reset
 * WorkManager's static delegate before initializing it for this application.
 */
package com.fennoria.publish_mst

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.auth_api.AccountRepository
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.EventLog
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_mst.draft.TootDraftRepository
import com.fennoria.publish_mst.worker.TootPostWorker
import com.fennoria.shared_core.util.Mastodon4jUtil
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors
import java.util.Base64

/**
 * The post worker as the compose screen starts it (TootPostWorker.startWork with the data
 * TootStartPresenter puts), against the fediverse stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TootPostWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        // each test has its own application: the WorkManager of an earlier one is let go
        WorkManagerImpl.setDelegate(null)
        // The work runs on real background threads, so post polls with sleeps instead of relying
        // on looper idling alone.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
    }

    @After
    fun tearDown() {
        // WorkManager keeps its instance in a static; the next test's application gets its own
        WorkManagerImpl.setDelegate(null)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * Each call builds a client from the stored account, so the checks talk to the same server
     * with alice's token.
     */
    private fun client() = Mastodon4jUtil.getMastodonClient(alice.accountIdWIN, logger)

    /** The input TootStartPresenter gives the worker. */
    private fun post(text: String, draftKey: Long = -1L, extra: Data.Builder.() -> Unit = {}) {
        val data = Data.Builder().apply {
            putLong("DRAFT_KEY", draftKey)
            // nanoTime gives each call its own key, such as "tp_" followed by the current
            // nanosecond reading. The three posts in one test therefore never share a key.
            putString("IDEMPOTENCY_KEY", "tp_${System.nanoTime()}")
            putString("ACCOUNT_ID", alice.accountId.rawValue)
            putString("ACCOUNT_SCREEN_NAME", alice.screenName.rawValue)
            putString("ACCOUNT_INSTANCE_NAME", alice.instanceName.rawValue)
            putString("TEXT", text)
            putString("VISIBILITY_VALUE", Status.Visibility.Public.value)
            putBoolean("SENSITIVE", false)
            // extra runs last, so a test can add the reply or quote id, or overwrite a key, as the
            // missing-account test does with ACCOUNT_SCREEN_NAME.
            extra()
        }.build()
        TootPostWorker.startWork(app, data)
        val workManager = WorkManager.getInstance(app)
        // The wait is bounded at 20 seconds, and check throws once it has passed.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = workManager.getWorkInfosForUniqueWork("toot_post_worker").get()
            // The list may be empty right after enqueueing. Only a non-empty list whose runs have
            // all finished ends the loop, and then every run must be SUCCEEDED.
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) {
                assertTrue(infos.all { it.state == WorkInfo.State.SUCCEEDED })
                break
            }
            check(System.currentTimeMillis() < deadline) { "the post worker did not finish" }
            Thread.sleep(20)
        }
        // A final idle runs the toast or notification work the worker posted just before
        // finishing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun myToots(): List<Status> {
        // The account id comes from verify-credentials, and the statuses are listed for that id.
        val me = client().accounts.getVerifyCredentials().executeAndGetValue()
        return client().accounts.getStatuses(me.id).executeAndGetValue().part
    }

    /**
     * The store is built with this test's logger. Only each entry's type is kept, so tests can
     * count or look for a type.
     */
    private fun eventTypes(): List<EventLog.EventType> =
        GlobalContext.get().get<EventLogDataStore> { parametersOf(logger) }
            .load(10, 0, emptySet()).map { it.type }

    @Test
    fun aTootAReplyAndAQuoteArePostedAndEachSuccessIsReported() {
        // The parent is posted straight through the client, so the reply and quote have a real
        // status id.
        val parent = client().statuses.postStatus("parent", null, null, false, null, null, null, null).executeAndGetValue()

        post("hello")
        assertEquals(app.getString(R.string.write_view_sent_tweet), ShadowToast.getTextOfLatestToast())
        post("a reply") { putString("IN_REPLY_TO_STATUS_ID", parent.id) }
        post("a quote") { putString("QUOTE_ID", parent.id) }

        // Content comes back as HTML, so tags are stripped before keying, for example
        // "<p>hello</p>" becomes "hello".
        val toots = myToots().associateBy { it.content.replace(Regex("<[^>]*>"), "") }
        assertEquals(null, toots.getValue("hello").inReplyToId)
        assertEquals(parent.id, toots.getValue("a reply").inReplyToId)
        // If the toot carries no quote, quote?.id is null and the comparison with the parent id
        // fails.
        assertEquals(parent.id, toots.getValue("a quote").quote?.id)
        // One TootComposeSuccess per post: three posts give three entries.
        assertEquals(3, eventTypes().count { it == EventLog.EventType.TootComposeSuccess })
        // the progress notification is gone once the toot is sent
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun thePictureOfTheDraftIsUploadedWithTheToot() {
        // a 1x1 PNG saved where the compose screen keeps attached pictures
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
        app.openFileOutput("picture.png", Context.MODE_PRIVATE).use { it.write(png) }
        val draft = Draft().apply {
            savedAt = 1234L
            body = "with a picture"
            put("attached_filename1", "picture.png")
            // The description stored under this key is expected back on the uploaded attachment,
            // as the last assertion checks.
            put("attached_filename1_description", "a dot")
        }
        // The list is loaded, the draft appended and everything saved back, so earlier drafts are
        // kept.
        TootDraftRepository().save(TootDraftRepository().load().apply { add(draft) })

        // The key 1234 matches the draft's savedAt, which links the worker to this draft and its
        // picture.
        post("with a picture", draftKey = 1234L)

        val toot = myToots().first { it.content.contains("with a picture") }
        assertEquals(1, toot.mediaAttachments.size)
        assertEquals("a dot", toot.mediaAttachments[0].description)
    }

    @Test
    fun aTootTheServerRefusesEndsInTheErrorNotification() {
        // This test relies on the server refusing a 501-character text. post still requires the
        // work to end as SUCCEEDED.
        post("x".repeat(501))

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // getNotification(10) has to find a notification, and its content text must not be empty.
        val notification = shadowOf(notificationManager).getNotification(10)
        assertTrue(shadowOf(notification).contentText.toString().isNotEmpty())
        assertEquals(app.getString(R.string.write_view_failed_to_send_tweet), ShadowToast.getTextOfLatestToast())
        assertTrue(EventLog.EventType.TootComposeFailed in eventTypes())
        // Looking for "xxxx" confirms that nothing from the refused text reached the timeline.
        assertTrue(myToots().none { it.content.contains("xxxx") })
    }

    @Test
    fun aTootForAnAccountNoLongerThereLeavesNoSendingNotification() {
        // "bob" replaces alice's screen name. The test expects no post and no notification left
        // behind, while the work itself still has to succeed.
        post("hello") { putString("ACCOUNT_SCREEN_NAME", "bob") }

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertTrue(myToots().none { it.content.contains("hello") })
    }
}
