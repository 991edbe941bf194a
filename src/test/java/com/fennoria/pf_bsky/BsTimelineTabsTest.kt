/*
 * Starts BsTimelineFragmentViewModel on panes of several types and checks what each one loads from
 * the server that BlueskyServer starts. start puts alice's account on the pane and passes it as
 * JSON into PagerFragmentViewModelImpl. It then marks the job running, attaches the timeline view
 * model and, unless told not to, starts its initial loader. settle pumps the main looper until the
 * expected rows appear. setUp leaves bob's post on the server for every test, referenced by
 * bobPost. The last test loads nothing and feeds hand-built feed entries through setPreviewData to
 * check checkReadRepostType.
 */
package com.fennoria.pf_bsky

import android.app.Application
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.getReasonType
import com.fennoria.core_bsky.notification
import com.fennoria.core_bsky.status
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel.CheckReadRepostResult
import com.fennoria.pf_bsky.timeline.updateScrollPositionFromScreen
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedLikeRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsReasonRepost
import work.socialhub.kbsky.model.app.bsky.feed.FeedPostReplyRef
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef
import java.time.Duration

/**
 * The Bluesky tabs as BsTimelineFragment starts them: the view model gets the tab's pager view
 * model and the main view model, then its initial loader reads the tab's records and, with none
 * yet, fetches from the Bluesky stand-in as alice (who follows bob in the stand-in's seed).
 */
@RunWith(RobolectricTestRunner::class)
class BsTimelineTabsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount
    private lateinit var bob: TPAccount
    /**
     * Uri and cid of the post bob makes in setUp, used as the reply target in the conversation
     * test.
     */
    private lateinit var bobPost: RepoStrongRef

    /**
     * Creates a session with the shared password and wraps it in a Bluesky TPAccount. The access
     * JWT becomes the token and the refresh JWT the tokenSecret.
     */
    private fun signIn(handle: String): TPAccount {
        val session = bsky.server().createSession(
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
        com.fennoria.db_impl.openFreshDatabases()
        BlueskyServer.start(443)
        alice = signIn(BlueskyServer.ALICE)
        bob = signIn(BlueskyServer.BOB)
        // Only alice is stored; every tab acts as her.
        AccountRepositoryImpl(app).addNewAccount(alice)
        bobPost = bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(bob.token)).also { it.text = "bob on the home timeline" })
            .data.let { RepoStrongRef(it.uri, it.cid) }
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * The block runs on the pane's param, so callers set only the parameters their tab type needs.
     * The account is filled in later by start.
     */
    private fun pane(type: PaneType, setUp: PaneParam.() -> Unit = {}) = PaneInfoImpl(type).also { it.param.setUp() }

    private fun start(pane: PaneInfoImpl, load: Boolean = true): BsTimelineFragmentViewModel {
        // Changes the caller's pane before it is serialized, so the pane the caller keeps also
        // carries alice's account.
        pane.accountIdWIN = alice.accountIdWIN
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        // the tab's fragment marks its job running while the toolbar shows loading; loads that end
        // with no running job count as cancelled
        pagerFragmentViewModel.setCurrentJobRunning()
        val viewModel = BsTimelineFragmentViewModel()
        viewModel.onCreate(pagerFragmentViewModel, MainActivityViewModelImpl(app))
        // With load false the view model fetches nothing, and its items come only from what the
        // test supplies.
        if (load) viewModel.startInitialLoader()
        return viewModel
    }

    // the loads run on the view model's scope and the network on IO: wait until they settle
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    /**
     * Texts of the post rows in display order. A row without a feed-post record gives null.
     */
    private fun postTexts(viewModel: BsTimelineFragmentViewModel) =
        viewModel.uiState.value.items.filterIsInstance<BsStatusListData>().map { it.status?.post?.getToFeedPost()?.text }

    @Test
    fun theHomeTabFetchesTheFollowedUsersPosts() {
        val viewModel = start(pane(PaneType.BS_HOME_TIMELINE))
        settle { "bob on the home timeline" in postTexts(viewModel) }
        assertTrue(postTexts(viewModel).toString(), "bob on the home timeline" in postTexts(viewModel))
    }

    @Test
    fun aUsersPostsTabListsOnlyThatUsersPosts() {
        // Alice's own post is on the server, so a bob-only result shows the tab filters by author.
        bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(alice.token)).also { it.text = "alice's own post" })
        // The user is given both as a DID and as a screen name on bsky.social.
        val viewModel = start(pane(PaneType.BS_USER_POSTS) {
            userId = bob.accountId.value
            screenNameWIN = ScreenNameWIN.of(BlueskyServer.BOB, "bsky.social")
        })
        settle { "bob on the home timeline" in postTexts(viewModel) }
        val posts = viewModel.uiState.value.items.filterIsInstance<BsStatusListData>().mapNotNull { it.status?.post }
        assertTrue(postTexts(viewModel).toString(), "bob on the home timeline" in postTexts(viewModel))
        // The set of author handles is exactly bob's.
        assertEquals(setOf(BlueskyServer.BOB), posts.map { it.author?.handle }.toSet())
    }

    @Test
    fun theConversationTabShowsThePostWithItsReplies() {
        // Alice's reply to bob's post, with that post as both root and parent.
        bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(alice.token)).also {
            it.text = "alice replies"
            it.reply = FeedPostReplyRef().apply { root = bobPost; parent = bobPost }
        })
        val viewModel = start(pane(PaneType.BS_CONVERSATION) {
            postUri = bobPost.uri
            // With this flag set, the conversation tab also loads the post's replies.
            autoSearchReplyTweets = true
        })
        settle { "alice replies" in postTexts(viewModel) }
        // Exact order: the post first, then its reply.
        assertEquals(listOf("bob on the home timeline", "alice replies"), postTexts(viewModel))
    }

    @Test
    fun theNotificationsTabListsWhoLikedAlicesPost() {
        val alicePost = bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(alice.token)).also { it.text = "like this" }).data
        // Bob likes a post of alice's, which gives alice a like notification naming that post.
        bsky.feed().like(FeedLikeRequest(BearerTokenAuthProvider(bob.token)).also { it.subject = RepoStrongRef(alicePost.uri, alicePost.cid) })
        val viewModel = start(pane(PaneType.BS_NOTIFICATIONS))
        val likes = {
            viewModel.uiState.value.items.filterIsInstance<BsNotificationListData>().mapNotNull { it.notification }
                .filter { it.getReasonType() == BsNotificationReasonType.Like }
        }
        settle { likes().any { it.reasonSubject == alicePost.uri } }
        // single fails if the like of this post is listed twice.
        assertEquals(BlueskyServer.BOB, likes().single { it.reasonSubject == alicePost.uri }.author.handle)
    }

    @Test
    fun theSearchTabFindsThePostsWithTheTypedWords() {
        // A post of alice's that does not contain the searched words; the assertion below checks
        // it is not listed.
        bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(alice.token)).also { it.text = "nothing to find here" })
        val viewModel = start(pane(PaneType.BS_SEARCH))
        // Without words, the tab first shows its guide.
        settle { viewModel.uiState.value.items.isNotEmpty() }
        // the search area writes the typed words into the view model and its button searches
        viewModel.searchText.value = "home timeline"
        viewModel.listener.onClickSearchButton("home timeline")
        // Waits for results and for the end of the refresh, so the list checked is the finished
        // search.
        settle { postTexts(viewModel).isNotEmpty() && !viewModel.isRefreshing.value }
        // Exactly one match: bob's post.
        assertEquals(listOf("bob on the home timeline"), postTexts(viewModel))
    }

    @Test
    fun aSearchTabWithoutWordsShowsTheGuideWhoseRowsAddTheirQueryOnce() {
        val viewModel = start(pane(PaneType.BS_SEARCH))
        settle { viewModel.uiState.value.items.isNotEmpty() }
        val guide = viewModel.uiState.value.items.filterIsInstance<SimpleLabelListData>()
        // Every row of the guide is a SimpleLabelListData.
        assertEquals(viewModel.uiState.value.items.size, guide.size)

        val fromMe = guide.single { it.label == "from:me" }
        viewModel.searchText.value = "cat"
        viewModel.listener.onClickSimpleLabel(fromMe)
        // The label's query is appended with a space on each side: "cat" becomes "cat from:me ".
        assertEquals("cat from:me ", viewModel.searchText.value)
        viewModel.listener.onClickSimpleLabel(fromMe)
        // A second click leaves the text unchanged, so a query already in the text is not added
        // again.
        assertEquals("cat from:me ", viewModel.searchText.value)
    }

    /**
     * A minimal feed entry: a post identified by the given cid (its uri under bob's DID) and
     * reposted by the given account. Two entries built with the same cid are two reposts of one
     * post.
     */
    private fun repostOf(cid: String, by: TPAccount) = FeedDefsFeedViewPost().also {
        it.post = FeedDefsPostView().apply { this.cid = cid; uri = "at://${bob.accountId.value}/app.bsky.feed.post/$cid" }
        it.reason = FeedDefsReasonRepost().apply { this.by = ActorDefsProfileViewBasic().apply { did = by.accountId.value } }
    }

    @Test
    fun onTheHomeTabARepostOfAPostAlreadySeenRepostedIsFoldedOrHiddenAsTheTabSays() {
        val home = pane(PaneType.BS_HOME_TIMELINE) { blueskyHideRepostMode = PaneParam.BlueskyHideRepostMode.Fold }
        val viewModel = start(home, load = false)
        val byBob = repostOf("cid1", bob)
        val byAlice = repostOf("cid1", alice)
        // Only bob's repost is handed to the view model, and alice's is checked against it.
        viewModel.setPreviewData(listOf(byBob), home)
        // Before any scrolling, alice's repost of the same post is still shown.
        assertEquals(CheckReadRepostResult.Show, viewModel.checkReadRepostType(byAlice))

        // the list scrolled past bob's repost: he is the post's first reposter seen
        viewModel.updateScrollPositionFromScreen(0, 1)
        // The first reposter seen is shown; a later repost of that post by another account is
        // folded.
        assertEquals(CheckReadRepostResult.Show, viewModel.checkReadRepostType(byBob))
        assertEquals(CheckReadRepostResult.Fold, viewModel.checkReadRepostType(byAlice))
        // The mode is changed on the home object given to setPreviewData, not on the copy
        // serialized in start, and the next check follows it: Hide hides, Show shows.
        home.param.blueskyHideRepostMode = PaneParam.BlueskyHideRepostMode.Hide
        assertEquals(CheckReadRepostResult.Hide, viewModel.checkReadRepostType(byAlice))
        home.param.blueskyHideRepostMode = PaneParam.BlueskyHideRepostMode.Show
        assertEquals(CheckReadRepostResult.Show, viewModel.checkReadRepostType(byAlice))

        // other tabs show every repost
        viewModel.setPreviewData(listOf(byBob), pane(PaneType.BS_USER_POSTS) { blueskyHideRepostMode = PaneParam.BlueskyHideRepostMode.Hide })
        assertEquals(CheckReadRepostResult.Show, viewModel.checkReadRepostType(byAlice))
    }
}
