/*
 * Runs BlueskyPostWorker the way the compose screen starts it, building the same input Data and
 * calling startWork, against a local Bluesky server with a real session for the test account.
 * setUp resets WorkManager and initialises it with single-thread executors for this test's
 * application. post enqueues one piece of work and blocks until it finishes, idling the main
 * looper so anything the worker posts to the main thread runs. myPosts and eventTypes then read
 * the outcome from the server's author feed and from the event log. The tests cover plain posts,
 * replies, quotes, draft pictures, threadgates, mention facets and the refused-post path with its
 * notification.
 */
package com.fennoria.publish_bsky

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
import com.fennoria.publish_bsky.draft.BlueskyPostDraftRepository
import com.fennoria.publish_bsky.model.ThreadgateType
import com.fennoria.publish_bsky.worker.BlueskyPostWorker
import com.fennoria.publish_common.draft.Draft
import com.fennoria.stubs.bluesky.BlueskyServer
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetAuthorFeedRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.identity.IdentityResolveHandleRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import java.util.Base64
import java.util.concurrent.Executors

/**
 * The Bluesky post worker as the compose screen starts it (BlueskyPostWorker.startWork with the
 * data BlueskyPostStartPresenter puts), against the Bluesky stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BlueskyPostWorkerTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Passed as the Koin parameter when eventTypes resolves EventLogDataStore.
     */
    private val logger = MyLogger("[test]")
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
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        // each test has its own application: the WorkManager of an earlier one is let go
        WorkManagerImpl.setDelegate(null)
        // Single-thread executors for both the work and WorkManager's internal tasks keep the
        // worker off the main looper, which post() idles separately.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
    }

    @After
    fun tearDown() {
        // WorkManager keeps its instance in a static; the next test's application gets its own
        WorkManagerImpl.setDelegate(null)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /** The input BlueskyPostStartPresenter gives the worker. */
    private fun post(text: String, draftKey: Long = -1L, extra: Data.Builder.() -> Unit = {}) {
        // Every key the presenter sets gets a default here. extra runs last, so a test can add
        // reply or quote keys or override THREADGATE_TYPE.
        val data = Data.Builder().apply {
            // Defaults to -1L; the picture test passes the draft's savedAt, 1234L, so the worker
            // can find that draft.
            putLong("DRAFT_KEY", draftKey)
            putString("ACCOUNT_ID", alice.accountId.rawValue)
            putString("ACCOUNT_SCREEN_NAME", alice.screenName.rawValue)
            putString("ACCOUNT_INSTANCE_NAME", alice.instanceName.rawValue)
            putString("TEXT", text)
            putString("THREADGATE_TYPE", ThreadgateType.Everybody.value)
            putBoolean("DISABLE_QUOTE", false)
            putBoolean("SUBSCRIBED_MONTHLY_PACK", false)
            extra()
        }.build()
        BlueskyPostWorker.startWork(app, data)
        val workManager = WorkManager.getInstance(app)
        // A 30 s deadline; once it passes, check throws with "the post worker did not finish".
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = workManager.getWorkInfosForUniqueWork("bluesky_post_worker").get()
            // Waits until all items reach a finished state, then asserts that all of them
            // succeeded, so a failed or cancelled run fails here instead of timing out. An empty
            // list means the work is not queued yet.
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) {
                assertTrue(infos.all { it.state == WorkInfo.State.SUCCEEDED })
                break
            }
            check(System.currentTimeMillis() < deadline) { "the post worker did not finish" }
            Thread.sleep(20)
        }
        // One more idle after the work finishes, so toasts the worker posted to the main thread
        // are shown before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Maps each post in the author feed by its text, using "" for records that are not feed posts.
     * associateBy keeps the last post for a repeated text, so each test uses distinct texts.
     */
    private fun myPosts(): Map<String, FeedDefsPostView> =
        bsky.feed().getAuthorFeed(
            FeedGetAuthorFeedRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = alice.accountId.rawValue }
        ).data.feed.map { it.post }.associateBy { it.record?.asFeedPost?.text ?: "" }

    /**
     * Resolves the event log through Koin with the test logger as a parameter and keeps only each
     * entry's type.
     */
    private fun eventTypes(): List<EventLog.EventType> =
        GlobalContext.get().get<EventLogDataStore> { parametersOf(logger) }
            .load(10, 0, emptySet()).map { it.type }

    @Test
    fun aPostAReplyAndAQuoteArePostedAndEachSuccessIsReported() {
        // A top-level post created directly over the API, used as the reply and quote target.
        val parent = bsky.feed().post(
            FeedPostRequest(BearerTokenAuthProvider(alice.token)).also { it.text = "parent" }
        ).data

        post("hello")
        // Checked right after the first post: a successful send ends with the
        // write_view_sent_tweet toast.
        assertEquals(app.getString(R.string.write_view_sent_tweet), ShadowToast.getTextOfLatestToast())
        post("a reply") { putString("IN_REPLY_TO_POST_URI", parent.uri) }
        post("a quote") { putString("QUOTE_URI", parent.uri) }

        val posts = myPosts()
        // A plain post carries no reply reference.
        assertNull(posts.getValue("hello").record?.asFeedPost?.reply)
        assertEquals(parent.uri, posts.getValue("a reply").record?.asFeedPost?.reply?.parent?.uri)
        // a reply to a reply keeps the thread's root
        post("a reply to the reply") { putString("IN_REPLY_TO_POST_URI", posts.getValue("a reply").uri) }
        // For the second-level reply, the parent must be the first reply while the root stays the
        // original post.
        val replyRef = myPosts().getValue("a reply to the reply").record?.asFeedPost?.reply
        assertEquals(posts.getValue("a reply").uri, replyRef?.parent?.uri)
        assertEquals(parent.uri, replyRef?.root?.uri)
        // The quote is stored as a record embed pointing at the parent's URI.
        assertEquals(parent.uri, posts.getValue("a quote").record?.asFeedPost?.embed?.asRecord?.record?.uri)
        // One success event per post: hello, the reply, the quote and the reply to the reply.
        assertEquals(4, eventTypes().count { it == EventLog.EventType.BsPostComposeSuccess })
        // the progress notification is gone once the post is sent
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun thePictureOfTheDraftIsUploadedWithThePost() {
        // a 1x1 PNG saved where the compose screen keeps attached pictures
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        )
        // Written to the app's private files under the name that the draft's attached_filename1
        // entry refers to.
        app.openFileOutput("picture.png", Context.MODE_PRIVATE).use { it.write(png) }
        // savedAt 1234L is also the draftKey passed to post below, which is what links the
        // worker's input to this draft.
        val draft = Draft().apply {
            savedAt = 1234L
            body = "with a picture"
            put("attached_filename1", "picture.png")
            put("attached_filename1_description", "a dot")
        }
        // Loads the stored drafts, appends this one, and saves the whole list back.
        BlueskyPostDraftRepository().save(BlueskyPostDraftRepository().load().apply { add(draft) })

        post("with a picture", draftKey = 1234L)

        val images = myPosts().getValue("with a picture").record?.asFeedPost?.embed?.asImages?.images
        // Exactly one image, whose alt text comes from attached_filename1_description.
        assertEquals(1, images?.size)
        assertEquals("a dot", images!![0].alt)
    }

    @Test
    fun whoMayReplyIsGatedOnANewPostButNotOnAReply() {
        // A Mention gate on a top-level post should produce a threadgate with one allow rule.
        post("mentioned only") { putString("THREADGATE_TYPE", ThreadgateType.Mention.value) }
        post("open")
        val open = myPosts().getValue("open")
        post("a reply asking for a gate") {
            putString("IN_REPLY_TO_POST_URI", open.uri)
            putString("THREADGATE_TYPE", ThreadgateType.Nobody.value)
        }

        val posts = myPosts()
        // One allow entry, matching the single Mention type requested.
        assertEquals(1, posts.getValue("mentioned only").threadgate?.record?.allow?.size)
        // a reply's gate is its thread root's: none was written for "open"'s thread
        assertNull(posts.getValue("a reply asking for a gate").threadgate)
    }

    @Test
    fun aMentionedHandleIsPostedWithItsDid() {
        // Resolves the second account's handle on the same server, so the expected DID comes from
        // it.
        val bobDid = bsky.identity().resolveHandle(
            IdentityResolveHandleRequest().also { it.handle = BlueskyServer.BOB }
        ).data.did

        // The handle is typed inline after @; the worker has to turn it into a mention facet.
        post("hi @${BlueskyServer.BOB}")

        val facets = myPosts().getValue("hi @${BlueskyServer.BOB}").record?.asFeedPost?.facets ?: emptyList()
        // Reads only the first feature of each facet, and mapNotNull drops anything that is not a
        // mention, so a single mention yields a list of exactly one DID.
        assertEquals(listOf(bobDid), facets.mapNotNull { it.features?.firstOrNull()?.asMention?.did })
    }

    @Test
    fun aPostTheServerRefusesEndsInTheErrorNotification() {
        // Stores the same account with tokens the server will not accept, so the worker's request
        // is refused.
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice.copy(token = "not-a-token", tokenSecret = "not-a-token"))

        // post still asserts SUCCEEDED, so the work itself ends in success even when the send is
        // refused.
        post("never sent")

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is fetched by its id; only non-empty text is required, not any
        // particular wording.
        val notification = shadowOf(notificationManager).getNotification(10)
        assertTrue(shadowOf(notification).contentText.toString().isNotEmpty())
        assertEquals(app.getString(R.string.write_view_failed_to_send_tweet), ShadowToast.getTextOfLatestToast())
        assertTrue(EventLog.EventType.BsPostComposeFailed in eventTypes())
        // The refused text never reaches the author feed.
        assertTrue("never sent" !in myPosts())
    }
}
