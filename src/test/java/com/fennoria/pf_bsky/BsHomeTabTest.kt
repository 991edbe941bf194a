/*
 * Runs the whole FennoRia activity under Robolectric, with alice stored through Koin's
 * AccountRepository and saved through AccountProvider. It checks Bluesky tabs through their view
 * models' uiState and the Compose semantics tree. startOn launches the activity, finds the deck
 * index of the wanted pane type and selects it through sideMenuClicked; tab then finds that
 * BsTimelineFragment among the fragment manager's fragments. Every activity controller that start
 * creates is recorded in started, so tearDown can shut each one down before the account is deleted
 * and the server stopped. The reply test also sets up WorkManager on real threads, because the
 * posted reply reaches the server through a worker.
 */
package com.fennoria.pf_bsky

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.BsStatusListData
import com.fennoria.core_bsky.BsUserListData
import com.fennoria.core_bsky.getReasonType
import com.fennoria.core_bsky.notification
import com.fennoria.core_bsky.status
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.publish_bsky.BlueskyPostComposeActivity
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedGetAuthorFeedRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedLikeRequest
import work.socialhub.kbsky.api.entity.app.bsky.feed.FeedPostRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.app.bsky.feed.FeedPostReplyRef
import work.socialhub.kbsky.model.com.atproto.repo.RepoStrongRef
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The main screen with a Bluesky account: the deck's home tab is the BsTimelineFragment that
 * FragmentProviderFullImpl creates, and it fills from the Bluesky stand-in; so do its
 * notifications tab and the search tab that the bottom toolbar's search button opens.
 */
@RunWith(RobolectricTestRunner::class)
class BsHomeTabTest {

    /**
     * An empty compose rule launches no activity of its own; it reads the Compose content of the
     * activities the tests start.
     */
    val compose = createEmptyComposeRule()

    /**
     * Only rules is annotated, so compose takes effect through the rule chain built here.
     */
    @get:Rule
    val rules = com.fennoria.composeRuleAfterOtherTests(compose)

    /**
     * Controllers in the order they were started.
     */
    private val started = mutableListOf<ActivityController<FennoRia>>()

    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount
    private lateinit var bob: TPAccount

    /**
     * Creates a session with the shared password and wraps it in a Bluesky TPAccount on
     * bsky.social. The access JWT becomes the token and the refresh JWT the tokenSecret.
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
        // Bob posts before any activity starts, so the post is already on the server when the home
        // tab first fetches.
        bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(bob.token)).also { it.text = "bob on the home timeline" })
        // Accounts go through the Koin graph, so the activity reads the same repository and
        // provider instances.
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        // Reversed, so an activity started from another (the search screen from home) is torn down
        // first. Each controller goes through pause, stop and destroy in lifecycle order.
        started.reversed().forEach { it.pause().stop().destroy() }
        // Runs what the destroyed activities posted to the main looper before the account is
        // deleted.
        shadowOf(Looper.getMainLooper()).idle()
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    // the tab of the given type in the main screen's pager (null until the pager has made it)
    private fun tab(activity: FennoRia, type: PaneType) =
        activity.supportFragmentManager.fragments.filterIsInstance<BsTimelineFragment>()
            .firstOrNull { it.viewModel.paneInfo.type == type }

    // the loads run on the view model's scope and the network on IO: wait until they settle
    private fun settle(done: () -> Boolean) {
        // Unlike the do-while loops in the other tests, this loop does no idling at all when the
        // condition already holds. Its limit is 20 s, not 15.
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * The controller is added to started before setup() runs, so tearDown still reaches it if
     * setup throws.
     */
    private fun start(intent: Intent? = null): FennoRia =
        Robolectric.buildActivity(FennoRia::class.java, intent).also { started += it }.setup().get()

    private fun startOn(type: PaneType): FennoRia {
        val activity = start()
        // Lets what the activity posted during setup run before deckValue is read.
        shadowOf(Looper.getMainLooper()).idle()
        val index = activity.viewModel.deckValue.indexOfFirst { it.type == type }
        // Fails when alice's deck has no pane of this type.
        assertTrue(index >= 0)
        // Writing the index selects that tab, as a side-menu tap would.
        activity.viewModel.sideMenuClicked.value = index
        return activity
    }

    @Test
    fun theHomeTabShowsThePostsOfTheFollowedUsers() {
        val activity = startOn(PaneType.BS_HOME_TIMELINE)
        // Empty until the tab exists and has items. A row whose post has no feed-post record gives
        // a null text.
        val posts = {
            tab(activity, PaneType.BS_HOME_TIMELINE)?.viewModel?.uiState?.value?.items.orEmpty().filterIsInstance<BsStatusListData>()
                .map { it.status?.post?.getToFeedPost()?.text }
        }
        settle { "bob on the home timeline" in posts() }
        // The message shows the texts that were actually listed.
        assertTrue(posts().toString(), "bob on the home timeline" in posts())
        // the post's reply button is laid out below its text, not over it
        compose.waitForIdle()
        // The unmerged tree, so the text node keeps its own bounds and is not folded into its row.
        val text = compose.onNodeWithText("bob on the home timeline", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val reply = replyButtonOf("bob on the home timeline").fetchSemanticsNode().boundsInRoot
        // The top of the reply button at or below the bottom of the text means the two do not
        // overlap.
        assertTrue("$reply over $text", reply.top >= text.bottom)
    }

    /**
     * The notifications tab's first show fetches from the network (nothing stored yet) while the
     * posts the notifications name are completed: its fetch is kept, bob's like and reply show.
     */
    @Test
    fun theNotificationsTabListsALikeAndAReplyAtItsFirstShow() {
        // Alice's post, then bob's like of it and bob's reply to it (the post as both root and
        // parent), give alice two notifications before the activity starts.
        val post = bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(alice.token)).also { it.text = "alice asks" }).data
        val ref = RepoStrongRef(post.uri, post.cid)
        bsky.feed().like(FeedLikeRequest(BearerTokenAuthProvider(bob.token)).also { it.subject = ref })
        bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(bob.token)).also {
            it.text = "bob answers"
            it.reply = FeedPostReplyRef().apply { root = ref; parent = ref }
        })

        val activity = startOn(PaneType.BS_NOTIFICATIONS)
        val notifications = {
            tab(activity, PaneType.BS_NOTIFICATIONS)?.viewModel?.uiState?.value?.items.orEmpty()
                .filterIsInstance<BsNotificationListData>().mapNotNull { it.notification }
        }
        // singleOrNull is null both when the notification is missing and when it appears twice, so
        // a duplicate keeps settle waiting and then fails the assertions.
        val like = { notifications().singleOrNull { it.getReasonType() == BsNotificationReasonType.Like && it.reasonSubject == post.uri } }
        val reply = { notifications().singleOrNull { it.getReasonType() == BsNotificationReasonType.Reply && it.record.asFeedPost?.text == "bob answers" } }
        settle { like() != null && reply() != null }
        assertEquals(BlueskyServer.BOB, like()?.author?.handle)
        assertEquals(BlueskyServer.BOB, reply()?.author?.handle)
    }

    /**
     * The bottom toolbar's search button opens the search screen: its tab shows the search guide,
     * a typed word lists the matching users, and the search button the matching posts.
     */
    @Test
    fun theToolbarsSearchButtonOpensASearchTabThatFindsUsersAndPosts() {
        // The first activity is the home screen; the search screen is a second FennoRia, started
        // below from the intent that home started for a result.
        val home = start()
        shadowOf(Looper.getMainLooper()).idle()
        // The button is looked up by its function in BottomToolbarConfig, so the test follows
        // whatever view id that button has.
        val search = BottomToolbarConfig.buttons.first { it.function == BottomToolbarFunction.SEARCH }
        home.findViewById<View>(search.buttonId)!!.performClick()
        val activity = start(shadowOf(home).nextStartedActivityForResult.intent)
        val items = { tab(activity, PaneType.BS_SEARCH)?.viewModel?.uiState?.value?.items.orEmpty() }
        settle { items().isNotEmpty() }
        compose.waitForIdle()
        // Before any typing, every row is a guide label.
        assertTrue(items().toString(), items().all { it is SimpleLabelListData })

        // onNode needs exactly one match, so this fails if the screen has more than one editable
        // text field.
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        settle { items().any { it is BsUserListData } }
        // The typed word lists exactly one user: bob's DID.
        assertEquals(listOf(bob.accountId.value), items().filterIsInstance<BsUserListData>().map { it.id })

        // The node showing this text is the search button that lists the matching posts.
        compose.onNodeWithText("≡").performClick()
        val posts = { items().filterIsInstance<BsStatusListData>().mapNotNull { it.status?.post?.getToFeedPost()?.text } }
        settle { "bob on the home timeline" in posts() }
        assertTrue(posts().toString(), "bob on the home timeline" in posts())
        // Each listed post contains the word, ignoring case.
        assertTrue(posts().toString(), posts().all { it.contains("bob", ignoreCase = true) })
    }

    // the reply button in the row of the post of the given text
    private fun replyButtonOf(text: String): SemanticsNodeInteraction {
        // Collects every descendant whose content description is "Reply". Starting from the post's
        // text node, it climbs to the nearest ancestor that contains one, and that ancestor is
        // taken as the post's row. single() fails if that ancestor holds more than one reply
        // button, and parent!! throws if the root is passed without finding one. The returned
        // interaction matches that exact node by its semantics id.
        val isReply = hasContentDescription("Reply")
        fun replies(node: SemanticsNode): List<SemanticsNode> =
            node.children.flatMap { listOfNotNull(it.takeIf { isReply.matches(it) }) + replies(it) }
        var row = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
        while (replies(row).isEmpty()) row = row.parent!!
        val id = replies(row).single().id
        return compose.onNode(SemanticsMatcher("the reply button of \"$text\"") { it.id == id }, useUnmergedTree = true)
    }

    /**
     * A long press on the reply button of a post with replies opens its conversation; the reply
     * button under each of two posts in the home tab opens the reply screen for that post, and the
     * typed reply lands under it.
     */
    @Test
    fun theReplyButtonOfAPostOpensItsConversationOnALongPressAndItsReplyScreenOnATap() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Clears any WorkManager instance already set, so initialize can run without failing as
        // "already initialized". The single-thread executors run workers on real threads, which
        // settle's sleeps let progress.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        // Bob's post and his own reply to it; both reach alice's home tab as bob's posts.
        val asks = bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(bob.token)).also { it.text = "bob asks" }).data
        val ref = RepoStrongRef(asks.uri, asks.cid)
        val answers = bsky.feed().post(FeedPostRequest(BearerTokenAuthProvider(bob.token)).also {
            it.text = "bob answers himself"
            it.reply = FeedPostReplyRef().apply { root = ref; parent = ref }
        }).data
        try {
            val activity = startOn(PaneType.BS_HOME_TIMELINE)
            val posts = {
                tab(activity, PaneType.BS_HOME_TIMELINE)?.viewModel?.uiState?.value?.items.orEmpty().filterIsInstance<BsStatusListData>()
                    .map { it.status?.post?.getToFeedPost()?.text }
            }
            // Waits for both posts, since the loop below taps each one's reply button.
            settle { posts().containsAll(listOf("bob asks", "bob answers himself")) }
            compose.waitForIdle()

            // a long press on the reply button of the post that has a reply: its conversation
            replyButtonOf("bob asks").performTouchInput { longClick() }
            shadowOf(Looper.getMainLooper()).idle()
            // The conversation is started for a result, and its pane travels as JSON in the
            // PANE_INFO_JSON extra.
            val conversation = shadowOf(activity).nextStartedActivityForResult.intent
            val pane = PaneInfoImpl.fromJson(conversation.getStringExtra("PANE_INFO_JSON")!!)
            assertEquals(PaneType.BS_CONVERSATION, pane.type)
            assertEquals(asks.uri, pane.param.postUri)

            // A tap on each post's reply button must open the compose screen for that exact post,
            // whether it is a root post or a reply.
            for ((post, text) in listOf(asks to "bob asks", answers to "bob answers himself")) {
                val reply = "alice replies to $text"
                replyButtonOf(text).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                val intent = shadowOf(activity).nextStartedActivity
                // A tap opens BlueskyPostComposeActivity, with the tapped post's uri in
                // IN_REPLY_TO_POST_URI.
                assertEquals(BlueskyPostComposeActivity::class.java.name, intent.component?.className)
                assertEquals(post.uri, intent.getStringExtra("IN_REPLY_TO_POST_URI"))
                // The compose screen is built from that intent and is not added to started, so
                // tearDown does not destroy it.
                val screen = Robolectric.buildActivity(BlueskyPostComposeActivity::class.java, intent).setup().get()
                screen.binding.bodyEdit.setText(reply)
                screen.binding.submitButtonTop.performClick()
                // Submitting asks for confirmation first; the positive button confirms the post.
                settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // the post worker sends it: alice's posts list it under the post
                val replies = {
                    bsky.feed().getAuthorFeed(FeedGetAuthorFeedRequest(BearerTokenAuthProvider(alice.token)).also { it.actor = alice.accountId.rawValue })
                        .data.feed.associate { it.post.record?.asFeedPost?.text to it.post.record?.asFeedPost?.reply?.parent?.uri }
                }
                settle { reply in replies() }
                // The sent reply's parent is the post whose button was tapped.
                assertEquals(post.uri, replies()[reply])
            }
        } finally {
            // Cleared again so later tests do not inherit this WorkManager and its executors.
            WorkManagerImpl.setDelegate(null)
        }
    }
}
