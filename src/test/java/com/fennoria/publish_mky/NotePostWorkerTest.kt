/*
 * Runs NotePostWorker through WorkManager against a local FediverseServer, using a Misskey account
 * whose instance name is that server's host. Each test calls post, which builds the Data keys the
 * compose screen sends, enqueues the work and polls the unique work "note_post_worker" until every
 * run has finished. The test then checks the server's notes through misskey4j, the latest toast
 * and the notification manager. setUp has to start the server before building the account, because
 * the host comes from it. It also has to clear the WorkManager delegate before initializing
 * WorkManager for this test's application.
 */
package com.fennoria.publish_mky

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
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.public_resource.R
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_mky.draft.NoteDraftRepository
import com.fennoria.publish_mky.worker.NotePostWorker
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import misskey4j.api.request.i.IRequest
import misskey4j.api.request.notes.NotesCreateRequest
import misskey4j.api.request.notes.UsersNotesRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64
import java.util.concurrent.Executors

/**
 * The note post worker as the compose screen starts it (NotePostWorker.startWork with the data
 * NoteStartPresenter puts), against the fediverse stand-in's Misskey API.
 */
@RunWith(RobolectricTestRunner::class)
class NotePostWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        // each test has its own application: the WorkManager of an earlier one is let go
        WorkManagerImpl.setDelegate(null)
        // The single-thread executors run the work on real background threads. That is why post
        // has to poll and sleep rather than only idle the main looper.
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
     * Each call builds a client from the stored account, so the checks reach the same server with
     * alice's token.
     */
    private fun misskey() = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, logger)

    /** The input NoteStartPresenter gives the worker. */
    private fun post(text: String, draftKey: Long = -1L, extra: Data.Builder.() -> Unit = {}) {
        val data = Data.Builder().apply {
            putLong("DRAFT_KEY", draftKey)
            putString("ACCOUNT_ID", alice.accountId.rawValue)
            putString("ACCOUNT_SCREEN_NAME", alice.screenName.rawValue)
            putString("ACCOUNT_INSTANCE_NAME", alice.instanceName.rawValue)
            putString("TEXT", text)
            putString("VISIBILITY_VALUE", MkyVisibilityType.Public.rawValue)
            putBoolean("SENSITIVE", false)
            putBoolean("LOCAL_ONLY", false)
            // extra runs last, so a test can add keys such as IN_REPLY_TO_STATUS_ID or QUOTE_ID,
            // or overwrite any key set above.
            extra()
        }.build()
        NotePostWorker.startWork(app, data)
        val workManager = WorkManager.getInstance(app)
        // The wait is bounded at 20 seconds, so a hung worker fails the test instead of blocking
        // it.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling on every round runs whatever the worker posts to the main thread, such as the
            // toast, while the test waits.
            shadowOf(Looper.getMainLooper()).idle()
            val infos = workManager.getWorkInfosForUniqueWork("note_post_worker").get()
            // The list can be empty just after enqueueing, so both conditions are needed. Once
            // every run has finished, a FAILED or CANCELLED run fails the assertion.
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) {
                assertTrue(infos.all { it.state == WorkInfo.State.SUCCEEDED })
                break
            }
            // check throws IllegalStateException with this message once the deadline has passed.
            check(System.currentTimeMillis() < deadline) { "the post worker did not finish" }
            Thread.sleep(20)
        }
        // A last idle runs the main-thread work the worker posted at its very end, before the
        // caller reads the toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNoteAReplyAndAQuoteArePosted() {
        // The parent is created directly through the API, so the reply and the quote point at a
        // real note id.
        val parent = misskey().notes().create(NotesCreateRequest.builder().text("parent").build()).get().createdNote

        post("hello")
        assertEquals(app.getString(R.string.write_view_sent_tweet), ShadowToast.getTextOfLatestToast())
        post("a reply") { putString("IN_REPLY_TO_STATUS_ID", parent.id) }
        post("a quote") { putString("QUOTE_ID", parent.id) }

        val me = misskey().accounts().i(IRequest.builder().build()).get()
        // Notes are keyed by text; the three texts differ, so no entry replaces another.
        val notes = misskey().notes().users(UsersNotesRequest.builder().userId(me.id).build()).get()
            .associateBy { it.text }
        assertEquals(null, notes.getValue("hello").replyId)
        assertEquals(parent.id, notes.getValue("a reply").replyId)
        // A quote is checked through renoteId, while a reply is checked through replyId.
        assertEquals(parent.id, notes.getValue("a quote").renoteId)
    }

    @Test
    fun aNoteTheServerRefusesEndsInTheErrorNotification() {
        // the reply target does not exist
        post("to nowhere") { putString("IN_REPLY_TO_STATUS_ID", "no-such-note") }

        // post has already asserted SUCCEEDED, so even a refused note ends the work as success.
        // The failure shows up only as a notification and the failure toast.
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isNotEmpty())
        assertEquals(app.getString(R.string.write_view_failed_to_send_tweet), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePictureOfTheDraftIsUploadedWithTheNote() {
        // a 1x1 PNG saved where the compose screen keeps attached pictures
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
        // The file goes into the app's private files directory under the name the draft refers to.
        app.openFileOutput("picture.png", Context.MODE_PRIVATE).use { it.write(png) }
        val draft = Draft().apply {
            // savedAt 1234 is the same value passed as draftKey below. That links the worker's
            // input to this draft.
            savedAt = 1234L
            body = "with a picture"
            put("attached_filename1", "picture.png")
        }
        // The existing drafts are loaded, the new one is added and the whole list is saved back,
        // so earlier drafts stay.
        NoteDraftRepository().save(NoteDraftRepository().load().apply { add(draft) })

        post("with a picture", draftKey = 1234L)

        val me = misskey().accounts().i(IRequest.builder().build()).get()
        val note = misskey().notes().users(UsersNotesRequest.builder().userId(me.id).build()).get()
            .first { it.text == "with a picture" }
        // Exactly one file means the draft's single picture was uploaded and attached to the note.
        assertEquals(1, note.files.size)
        // the progress notification is gone once the note is sent
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
