/*
 * Drives the Bluesky chat view model without its fragment, against the server that BlueskyServer
 * starts. Each test signs alice and bob in, stores only alice's account, and has bob open a
 * conversation with both of them and send one message. openChat then builds the chat pane on that
 * conversation and passes it through PagerFragmentViewModelImpl as JSON before
 * BsChatFragmentViewModel attaches to it. settle alternately advances the Robolectric main looper
 * and sleeps until a condition holds. The second test stops the server between the send and the
 * reload to see how the failure is reported.
 */
package com.fennoria.pf_bsky

import android.app.Application
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_bsky.chat.BsChatFragmentViewModel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.stubs.bluesky.BlueskyServer
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetConvoForMembersRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoGetMessagesRequest
import work.socialhub.kbsky.api.entity.chat.bsky.convo.ConvoSendMessageRequest
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.auth.BearerTokenAuthProvider
import work.socialhub.kbsky.domain.Service
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageInput
import java.time.Duration

/**
 * A Bluesky chat as BsChatFragment opens it (the BS_CHAT pane with the conversation's id): its
 * view model loads the conversation's messages from the Bluesky stand-in, and a message sent from
 * its input area is in the conversation.
 */
@RunWith(RobolectricTestRunner::class)
class BsChatTest {

    /**
     * The Robolectric application, handed to the account repository and to both view models.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test's own client, used only for sessions and for setting up and inspecting the
     * conversation directly on the server.
     */
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    private lateinit var alice: TPAccount
    /**
     * Set in setUp from the conversation bob opens; openChat puts it in the pane, and the second
     * test polls it on the server.
     */
    private lateinit var convoId: String

    /**
     * Creates a session with the server's shared password and wraps it in a Bluesky TPAccount on
     * bsky.social: the DID as the account id, the access JWT as token and the refresh JWT as
     * tokenSecret, so later calls can authenticate as that user.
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
        // Runs before alice's account is added, so the account is stored in the databases this
        // call opens.
        com.fennoria.db_impl.openFreshDatabases()
        // 443 is the default HTTPS port.
        BlueskyServer.start(443)
        alice = signIn(BlueskyServer.ALICE)
        val bob = signIn(BlueskyServer.BOB)
        // Only alice is stored in the app: the chat pane and its view model act as her, while bob
        // is used only through the client.
        AccountRepositoryImpl(app).addNewAccount(alice)
        val bobAuth = BearerTokenAuthProvider(bob.token)
        // Asking for the conversation whose members are both DIDs returns its id, which every test
        // opens.
        convoId = bsky.convo().getConvoForMembers(
            ConvoGetConvoForMembersRequest(bobAuth).also { it.members = listOf(alice.accountId.value, bob.accountId.value) }
        ).data.convo.id
        // Bob's single message: the first test expects it to be the only one after the initial
        // load, and the second counts it when waiting for two.
        bsky.convo().sendMessage(ConvoSendMessageRequest(bobAuth).also {
            it.convoId = convoId
            it.message = ConvoDefsMessageInput().also { m -> m.text = "hi alice" }
        })
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * do-while, so the looper is advanced at least once even when the condition already holds;
     * each pass advances the main looper by 50 ms and sleeps 20 ms of real time for background
     * threads. After 15 s it returns without failing, and the assertions that follow report the
     * failure.
     */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    /** The chat pane on alice's conversation with bob, as the pager hands it to its fragment. */
    private fun openChat(): Pair<PagerFragmentViewModelImpl, BsChatFragmentViewModel> {
        val pane = PaneInfoImpl(PaneType.BS_CHAT).also {
            it.accountIdWIN = alice.accountIdWIN
            it.param.convoId = convoId
        }
        // The pane reaches the pager view model only as the JSON from toJsonText, inside the
        // creation bundle at position 0.
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        // Marks a job running before any load starts, as the timeline tests also do.
        pagerFragmentViewModel.setCurrentJobRunning()
        val viewModel = BsChatFragmentViewModel()
        viewModel.onCreate(pagerFragmentViewModel, MainActivityViewModelImpl(app))
        return pagerFragmentViewModel to viewModel
    }

    @Test
    fun theChatShowsTheConversationsMessagesAndSendsOne() {
        val (_, viewModel) = openChat()
        // Re-read on each call. Items are null before the first load, and rows without a message
        // view are dropped.
        val texts = { viewModel.items.value.orEmpty().mapNotNull { it.asMessageView?.text } }

        viewModel.startInitialLoader()
        settle { texts().isNotEmpty() }
        assertEquals(listOf("hi alice"), texts())

        viewModel.onClickSendButton("hello bob")
        // Waits for the count and for the sending flag together, so the assertions run after the
        // send has finished, not merely after the list grew.
        settle { texts().size == 2 && !viewModel.sending.value }
        // newest first, as the conversation reloaded from the server lists them
        assertEquals(listOf("hello bob", "hi alice"), texts())
        // The newest message's sender DID is alice's, so the added row is the message she sent and
        // not a second copy of bob's.
        assertEquals(alice.accountId.value, viewModel.items.value!!.first().asMessageView!!.sender.did)
    }

    @Test
    fun aReloadThatFailsAfterTheMessageIsSentIsReportedAsAnError() {
        val (pagerFragmentViewModel, viewModel) = openChat()
        val errors = mutableListOf<Throwable?>()
        // Collection starts before the load and the send, so an error from either step lands in
        // errors.
        pagerFragmentViewModel.viewModelScope.launch { pagerFragmentViewModel.exceptionOccurred.collect { errors += it } }
        viewModel.startInitialLoader()
        settle { viewModel.items.value.orEmpty().isNotEmpty() }

        viewModel.onClickSendButton("hello bob")
        // the message reaches the server; the server is gone before the list is reloaded
        val aliceAuth = BearerTokenAuthProvider(alice.token)
        val until = System.currentTimeMillis() + 15_000
        while (bsky.convo().getMessages(ConvoGetMessagesRequest(aliceAuth).also { it.convoId = convoId }).data.messages.size < 2
            && System.currentTimeMillis() < until) Thread.sleep(20)
        // Stopped only once the message is confirmed on the server, so the failure can come only
        // from the reload that follows.
        BlueskyServer.stop()
        settle { errors.isNotEmpty() }

        // Exactly one error: the failed reload is reported once.
        assertEquals(1, errors.size)
        // The sending flag is cleared even though the reload failed.
        assertFalse(viewModel.sending.value)
    }
}
