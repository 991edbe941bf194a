/*
 * Checks the Bluesky chat list tab end to end against a local Bluesky server that each test
 * starts, while the test also acts on that server directly as alice and bob through its own kbsky
 * client. setUp signs both users in and has bob open a conversation with alice and write one
 * message, so the list always starts with exactly one chat and one unread message. Each test then
 * registers alice, opens the main activity on a BS_CHAT_LIST pane and polls with waitFor until the
 * fragment's first load ends. The tests cover what a row shows, refresh, opening a chat, muting
 * and a refused token.
 */
package com.fennoria.pf_bsky.chat

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_bsky.otherMember
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.stubs.bluesky.BlueskyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoForMembersRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoSendMessageRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageInput
import java.time.Duration

/**
 * The Bluesky chat list tab as the app opens a BS_CHAT_LIST pane: the main activity's one-tab deck
 * with the BsChatListFragment the FragmentProvider makes, listing alice's chats from the Bluesky
 * stand-in (bob wrote to her).
 */
@RunWith(RobolectricTestRunner::class)
class BsChatListTest {

    /**
     * Not annotated as a rule itself, so it only takes effect through the wrapping rule below; it
     * has no activity of its own and finds the Compose content of the activities the tests build.
     */
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = com.fennoria.composeRuleAfterOtherTests(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test's own client for acting as alice or bob on the server, apart from whatever client
     * the app uses.
     */
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount
    private lateinit var bob: TPAccount
    private lateinit var convoId: String

    private fun signIn(handle: String): TPAccount {
        // Needs the server started in setUp; the session gives the DID and both JWTs.
        val session = bsky.server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = handle
                password = BlueskyServer.PASSWORD
            }
        ).data
        // The access JWT goes in token and the refresh JWT in tokenSecret; the scope test swaps
        // one for the other to get a refused token.
        return TPAccount.of(session.did, handle, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
    }

    private fun bobWrites(text: String) {
        // Sends as bob with his access token into the one conversation kept in convoId, so it must
        // run after setUp has filled that field.
        bsky.convo().sendMessage(ConvoSendMessageRequest(BearerTokenAuthProvider(bob.token)).also {
            it.convoId = convoId
            it.message = ConvoDefsMessageInput().also { m -> m.text = text }
        })
    }

    /**
     * Stores the given account and makes it current; it must run before openPane, and it takes a
     * parameter so the scope test can store an altered copy of alice.
     */
    private fun addAlice(account: TPAccount) {
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(account)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(account)
    }

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // Started before any sign-in, since signIn and the conversation lookup below both call it.
        BlueskyServer.start(443)
        alice = signIn(BlueskyServer.ALICE)
        bob = signIn(BlueskyServer.BOB)
        // Bob asks for the conversation with alice as member, which gives the id that bobWrites
        // and the assertions use; bob must be signed in first.
        convoId = bsky.convo().getConvoForMembers(
            ConvoGetConvoForMembersRequest(BearerTokenAuthProvider(bob.token)).also { it.members = listOf(alice.accountId.value) }
        ).data.convo.id
        // This message gives alice the unread count of 1 that the first test expects.
        bobWrites("hi alice")
    }

    @After
    fun tearDown() {
        // Deletes by id, which also removes the altered copy the scope test stored, because that
        // copy keeps alice's id.
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * Polls for up to 20 seconds: each round advances the main looper by 100 ms and then sleeps 20
     * ms of real time so background calls to the server can finish; it returns the first non-null
     * result and throws AssertionError on timeout.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun openPane(pane: PaneInfoImpl): FennoRia {
        val intent = GlobalContext.get().get<ActivityProvider>().createMainActivityIntentWithPaneInfo(app, alice.accountIdWIN, pane)
        // setup() takes the activity through create, start and resume, so the deck's fragments are
        // attached when this returns.
        return Robolectric.buildActivity(FennoRia::class.java, intent).setup().get()
    }

    /** The chat list tab of alice once its first load has ended. */
    private fun openChatList(): Pair<FennoRia, BsChatListFragment> {
        val activity = openPane(PaneInfoImpl(PaneType.BS_CHAT_LIST))
        val list = waitFor {
            // Needs exactly one list fragment and a finished load; a load counts as finished when
            // items are set or needReauth is raised, because a refused token leaves items null.
            activity.supportFragmentManager.fragments.filterIsInstance<BsChatListFragment>().singleOrNull()
                ?.takeIf { (it.viewModel.items.value != null || it.viewModel.needReauth) && !it.viewModel.isRefreshing.value }
        }
        return activity to list
    }

    /**
     * Throws unless items have loaded and hold exactly one conversation.
     */
    private fun BsChatListFragment.chat() = viewModel.items.value!!.single()

    @Test
    fun theChatListShowsTheChatsWithTheMemberAndTheLastMessage() {
        addAlice(alice)
        val (_, list) = openChatList()

        val chat = list.chat()
        assertEquals(convoId, chat.id)
        assertEquals(BlueskyServer.BOB, chat.otherMember(alice.accountId.value)!!.handle)
        assertEquals("hi alice", chat.lastMessage!!.asMessageView!!.text)
        assertEquals(1, chat.unreadCount)
        // the row as the screen draws it
        compose.onNodeWithText("hi alice").assertExists()
        // The unread count of 1 is drawn as its own text.
        compose.onNodeWithText("1").assertExists()
    }

    @Test
    fun refreshingTheTabShowsTheNewestMessage() {
        addAlice(alice)
        val (_, list) = openChatList()
        // Bob writes after the load, so the list shows the message only after onRefresh.
        bobWrites("are you there?")

        list.onRefresh()
        // Two unread messages means the reload has seen both "hi alice" and "are you there?".
        waitFor { list.chat().takeIf { it.unreadCount == 2 && !list.viewModel.isRefreshing.value } }
        assertEquals("are you there?", list.chat().lastMessage!!.asMessageView!!.text)
    }

    @Test
    fun tappingAChatOpensItsConversationWhichMarksItReadInTheList() {
        addAlice(alice)
        val (activity, list) = openChatList()

        // The detail is started for a result, so the conversation's intent is read from
        // nextStartedActivityForResult.
        list.viewModel.showDetail(list.chat())
        val intent: Intent = waitFor { shadowOf(activity).nextStartedActivityForResult?.intent }
        // The conversation runs in a second main activity built from that intent, while the first
        // one keeps the list.
        val chatActivity = Robolectric.buildActivity(FennoRia::class.java, intent).setup().get()
        val chatTab = waitFor {
            chatActivity.supportFragmentManager.fragments.filterIsInstance<BsChatFragment>().singleOrNull()
                ?.takeIf { !it.viewModel.items.value.isNullOrEmpty() }
        }
        assertEquals(listOf("hi alice"), chatTab.viewModel.items.value!!.map { it.asMessageView?.text })

        // the conversation marks bob's message read and tells the list, which reloads its chats
        waitFor { list.chat().takeIf { it.unreadCount == 0 } }
    }

    @Test
    fun theLongTapMenuMutesTheChat() {
        addAlice(alice)
        val (_, list) = openChatList()

        // The rows are taken from the dialog's adapter and matched on text1 against the mute
        // string; single fails unless exactly one row matches.
        list.viewModel.showContextMenu(list.chat())
        val menu = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView }
        val rows = (0 until menu.adapter.count).map { menu.adapter.getView(it, null, menu).findViewById<TextView>(android.R.id.text1)!! }
        rows.single { it.text.toString() == app.getString(com.fennoria.public_resource.R.string.menu_mute_chat) }.performClick()

        // the list is loaded again once the server has muted the chat
        waitFor { list.chat().takeIf { it.muted } }
        // Checks the state on the server with alice's token, apart from what the list shows.
        val onServer = bsky.convo().getConvo(ConvoGetConvoRequest(BearerTokenAuthProvider(alice.token)).also { it.convoId = convoId }).data.convo
        assertTrue(onServer.muted)
    }

    @Test
    fun aTokenWithoutTheChatScopeAsksToSignInAgain() {
        // a token of another scope (the refresh token in place of the access token) is refused with
        // "Bad token scope", as the chat service answers an app password without chat access
        addAlice(alice.copy(token = alice.tokenSecret))
        val (activity, list) = openChatList()

        assertTrue(list.viewModel.needReauth)
        assertNull(list.viewModel.items.value)

        // Login is started for a result, and its intent names the account to sign in again by
        // alice's handle.
        list.viewModel.reauth()
        val login = waitFor { shadowOf(activity).nextStartedActivityForResult?.intent }
        assertEquals(BlueskyServer.ALICE, login.getStringExtra("RE_LOGIN_TARGET_ACCOUNT_NAME"))
    }
}
