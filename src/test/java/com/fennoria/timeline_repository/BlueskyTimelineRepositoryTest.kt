/*
 * Runs the Bluesky home timeline and notification repositories against a local server on port 443
 * and checks the rows they merge into a LinkedList. Each test first signs alice in and registers
 * her account. It then calls fetchAsync one or more times on the same list. After each call it
 * checks the order of the rows by key, with post and notification rows keyed by their id and pager
 * rows by the word "pager". Teardown removes the account and stops the server, so the next test
 * starts from an empty server state.
 */
package com.fennoria.timeline_repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsPagerListData
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.LastBlueskyRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_bsky.BsPager
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.stubs.bluesky.BlueskyServer
import com.fennoria.timeline_repository.repository_bsky.BlueskyNotificationRepository
import com.fennoria.timeline_repository.repository_bsky.BlueskyTimelineRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import java.util.LinkedList

/**
 * Bluesky feeds merged into a tab by their repositories against the Bluesky stand-in (bsky.social
 * on this machine, see BlueskyServer), as alice, who follows bob.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RepositoryTestApplication::class)
class BlueskyTimelineRepositoryTest {

    private val logger = MyLogger("[test]")
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var alice: TPAccount

    /**
     * Creates a session with the server's shared password and builds the account from it: the did
     * becomes the id, the access JWT the token and the refresh JWT the tokenSecret. It can only
     * work once the server has started.
     */
    private fun signIn(handle: String): TPAccount {
        val session = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = handle
                password = BlueskyServer.PASSWORD
            }
        ).data
        return TPAccount.of(session.did, handle, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
    }

    @Before
    fun setUp() {
        // The server has to be running before signIn, because the session request goes to
        // Service.BSKY_SOCIAL.uri.
        BlueskyServer.start(443)
        alice = signIn(BlueskyServer.ALICE)
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets its own pane; fetchHome
     * sets the pane's accountIdWIN on every call.
     */
    private val home = PaneInfoImpl(PaneType.BS_HOME_TIMELINE)

    /**
     * Builds a fresh repository for every fetch, with autoUpdateMode on and the runBlocking scope
     * as its scope. The call returns only after the merge into the caller's list has finished.
     */
    private fun fetchHome(pager: BsPager, list: LinkedList<ListData>) = runBlocking {
        BlueskyTimelineRepository(logger, LastBlueskyRequestDelegate(logger).also { it.autoUpdateMode = true }, this, app)
            .fetchAsync(home.also { it.accountIdWIN = alice.accountIdWIN }, pager, alice.accountIdWIN, list)
    }

    /**
     * Turns the list into comparable keys, so one assertion can check both the order of the posts
     * and where the pager row sits.
     */
    private fun keys(list: List<ListData>) = list.map { if (it is BsPagerListData) "pager" else it.id }

    @Test
    fun theOlderPageByCursorTakesThePlaceOfItsPager() {
        val list = LinkedList<ListData>()
        fetchHome(BsPager(2), list)
        val latest = keys(list)
        // BsPager(2) asks for two posts, so the list holds two post rows followed by one pager
        // row.
        assertEquals(3, latest.size)
        assertEquals("pager", latest.last())

        // Passing the pager taken from the last row makes this fetch ask for the page that follows
        // it.
        val older = fetchHome((list.last as BsPagerListData).pager, list)

        assertEquals(UsedPagerType.Previous, older.usedPagerType)
        // alice's seeded timeline has more than four items, so the next cursor makes a new pager
        assertEquals(2, older.newTweets.size)
        // For example, [a, b, pager] becomes [a, b, c, d, pager]: the used pager row is replaced
        // by the two older posts, and a new pager follows them.
        assertEquals(latest.take(2) + older.newTweets.map { it.post.cid } + "pager", keys(list))
    }

    @Test
    fun aRefreshPutsNewPostsAboveTheFirstListedOneWithoutAGap() {
        val list = LinkedList<ListData>()
        fetchHome(BsPager(2), list)
        val before = keys(list)

        // Bob posts so that a new item appears in the home timeline of alice, who follows him.
        val bob = signIn(BlueskyServer.BOB)
        BlueskyFactory.instance(Service.BSKY_SOCIAL.uri).feed().post(
            FeedPostRequest(BearerTokenAuthProvider(bob.token)).also { it.text = "new from bob" }
        )
        // A new BsPager(2), not one taken from the list, makes this fetch a refresh from the top.
        val refresh = fetchHome(BsPager(2), list)

        assertEquals(1, refresh.insertedCount)
        assertEquals("new from bob", refresh.newTweets.first().post.record!!.asFeedPost!!.text)
        // the new post goes on top; the page reached the listed rows, so no pager was added
        assertEquals(listOf(refresh.newTweets.first().post.cid) + before, keys(list))
    }

    @Test
    fun notificationsAreKeyedByCidSoARefreshAddsNoDuplicates() {
        val pane = PaneInfoImpl(PaneType.BS_NOTIFICATIONS).also { it.accountIdWIN = alice.accountIdWIN }
        val list = LinkedList<ListData>()
        // Builds a new repository on each call. BsPager(50) lets one page hold every notification.
        val fetch = {
            runBlocking {
                BlueskyNotificationRepository(logger, LastBlueskyRequestDelegate(logger).also { it.autoUpdateMode = true }, this, app)
                    .fetchAsync(pane, BsPager(50), alice.accountIdWIN, list)
            }
        }

        val first = fetch()
        assertTrue(first.newTweets.isNotEmpty())
        // The rows are notification rows in fetch order, each with an id equal to the
        // notification's cid.
        assertEquals(first.newTweets.map { it.cid }, list.filterIsInstance<BsNotificationListData>().map { it.id })

        // The second fetch returns the same cids, so nothing is inserted and the list keeps its
        // size.
        val again = fetch()
        assertEquals(0, again.insertedCount)
        assertEquals(first.newTweets.size, list.size)
    }
}
