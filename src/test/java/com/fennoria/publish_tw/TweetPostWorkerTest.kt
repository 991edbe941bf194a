/*
 * Runs TweetPostWorker through WorkManager against a local TwitterServer that twitter4j reaches
 * through system properties set in setUp. post builds the Data keys the compose screen sends: the
 * screen name, text, an optional attachment URL, the reply id and the draft key. It then enqueues
 * the work and polls "tweet_post_worker" until every run has succeeded. The tests read the
 * timeline back through the twitter4j instance that TwitterInstanceProvider returns, and also
 * check the toast and notifications. The properties and the account must be in place before the
 * first twitter4j call, and WorkManager is reset and initialized again for each test's
 * application.
 */
package com.fennoria.publish_tw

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
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.public_resource.R
import com.fennoria.publish_common.draft.Draft
import com.fennoria.publish_tw.draft.TweetDraftRepository
import com.fennoria.publish_tw.worker.TweetPostWorker
import com.fennoria.stubs.twitter.TwitterServer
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
import twitter4j.Paging
import java.util.Base64
import java.util.concurrent.Executors

/**
 * The tweet post worker as the compose screen starts it (TweetPostWorker.startWork with the data
 * TweetStartPresenter puts), against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TweetPostWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new server per test instance. setUp starts it on a free port, and tearDown stops it.
     */
    private val server = TwitterServer()
    private val alice = TPAccount(
        ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
        "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
    )

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // The properties send twitter4j's HTTP requests to LocalServerHttpClient and to the
        // address that start(0) returned.
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", server.start(0))
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        // each test has its own application: the WorkManager of an earlier one is let go
        WorkManagerImpl.setDelegate(null)
        // The work runs on real background threads, so post waits by polling and sleeping.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
    }

    @After
    fun tearDown() {
        // WorkManager keeps its instance in a static; the next test's application gets its own
        WorkManagerImpl.setDelegate(null)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        server.stop()
    }

    /**
     * Each call gets an instance for alice through Koin, so the checks go through the same
     * configured HTTP client.
     */
    private fun twitter() = GlobalContext.get().get<TwitterInstanceProvider>().getTwitterInstance(alice)

    /** The input TweetStartPresenter gives the worker. */
    private fun post(text: String, inReplyToStatusId: Long = -1L, attachmentUrl: String? = null, draftKey: Long = -1L) {
        val data = Data.Builder()
            .putLong("DRAFT_KEY", draftKey)
            .putString("SCREEN_NAME", alice.screenName.rawValue)
            .putString("TEXT", text)
            .putString("ATTACHMENT_URL", attachmentUrl)
            .putLong("IN_REPLY_TO_STATUS_ID", inReplyToStatusId)
            .build()
        TweetPostWorker.startWork(app, data)
        val workManager = WorkManager.getInstance(app)
        // The wait is bounded at 20 seconds, and check throws after that.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = workManager.getWorkInfosForUniqueWork("tweet_post_worker").get()
            // Right after enqueueing the list may be empty. The loop ends only when it is
            // non-empty and every run has finished, and then every run must have SUCCEEDED.
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) {
                assertTrue(infos.all { it.state == WorkInfo.State.SUCCEEDED })
                break
            }
            check(System.currentTimeMillis() < deadline) { "the post worker did not finish" }
            Thread.sleep(20)
        }
        // A last idle runs the toast or notification work the worker posted just before it
        // finished.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTweetAReplyAndAQuoteArePosted() {
        val parent = twitter().updateStatus("parent")

        post("hello")
        assertEquals(app.getString(R.string.write_view_sent_tweet), ShadowToast.getTextOfLatestToast())
        post("a reply", inReplyToStatusId = parent.id)
        // A quote is made by passing the parent's status URL as the attachment URL, not by a
        // separate id key.
        post("a quote", attachmentUrl = "https://twitter.com/alice/status/${parent.id}")

        // One page of 20 covers the four tweets this test creates. Keying by text works because
        // the texts differ.
        val tweets = twitter().getUserTimeline(Paging(1, 20)).associateBy { it.text }
        assertEquals(-1L, tweets.getValue("hello").inReplyToStatusId)
        assertEquals(parent.id, tweets.getValue("a reply").inReplyToStatusId)
        assertEquals(parent.id, tweets.getValue("a quote").quotedStatusId)
    }

    @Test
    fun thePictureOfTheDraftIsUploadedWithTheTweet() {
        // a 1x1 PNG saved where the compose screen keeps attached pictures
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
        app.openFileOutput("picture.png", Context.MODE_PRIVATE).use { it.write(png) }
        val draft = Draft().apply {
            savedAt = 1234L
            body = "with a picture"
            put("attached_filename1", "picture.png")
        }
        TweetDraftRepository().save(TweetDraftRepository().load().apply { add(draft) })

        // 1234 is the draft's savedAt, which links the worker to the draft that names picture.png.
        post("with a picture", draftKey = 1234L)

        // startsWith is used instead of equality, so the tweet still matches if its text carries
        // anything after the body.
        val tweet = twitter().getUserTimeline(Paging(1, 20)).first { it.text.startsWith("with a picture") }
        // One media entity means the single picture from the draft was uploaded with the tweet.
        assertEquals(1, tweet.mediaEntities.size)
        // the progress notification is gone once the tweet is sent
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun aTweetTheServerRefusesEndsInTheErrorNotification() {
        // 281 characters, which this test expects the server to refuse. post still requires the
        // work to end as SUCCEEDED.
        post("x".repeat(281))

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // getNotification(10) has to find a notification, and its content text must not be empty.
        val notification = shadowOf(notificationManager).getNotification(10)
        assertTrue(shadowOf(notification).contentText.toString().isNotEmpty())
        assertEquals(app.getString(R.string.write_view_failed_to_send_tweet), ShadowToast.getTextOfLatestToast())
        // Looking for the "xxxx" prefix confirms that the refused tweet never reached the
        // timeline.
        assertTrue(twitter().getUserTimeline(Paging(1, 20)).none { it.text.startsWith("xxxx") })
    }
}
