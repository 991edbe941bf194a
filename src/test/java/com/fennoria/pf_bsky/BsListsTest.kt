/*
 * Creates a list through BsListEditDialogFragmentViewModel and finds it again through
 * BsListsFragmentViewModel, with no fragments and against the server that BlueskyServer starts.
 * The dialog's view model gets alice's account from a bundle, creates the list from the title and
 * description set on it, and emits the new list's uri on dismissEvent. The lists view model is
 * then attached to a BS_LISTS pane for alice through PagerFragmentViewModelImpl and loads her
 * lists. The uri the dialog emitted must equal the uri of the listed list, which ties the two
 * screens together.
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
import com.fennoria.pf_bsky.list_edit_dialog.BsListEditDialogFragmentViewModel
import com.fennoria.pf_bsky.lists.BsListsFragmentViewModel
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.stubs.bluesky.BlueskyServer
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.socialhub.kbsky.BlueskyFactory
import work.socialhub.kbsky.api.entity.com.atproto.server.ServerCreateSessionRequest
import work.socialhub.kbsky.domain.Service
import java.time.Duration

/**
 * The Bluesky lists tab and its list edit dialog as their fragments drive them: a list made in the
 * dialog is created on the Bluesky stand-in and listed in the tab of its owner.
 */
@RunWith(RobolectricTestRunner::class)
class BsListsTest {

    /**
     * The Robolectric application, handed to the account repository and the view models.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bsky = BlueskyFactory.instance(Service.BSKY_SOCIAL.uri)
    /**
     * Set in setUp after a session is created for alice.
     */
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        BlueskyServer.start(443)
        // Only alice signs in. Her access JWT becomes the token and her refresh JWT the
        // tokenSecret, which the view models use when calling the server as her.
        val session = bsky.server().createSession(
            ServerCreateSessionRequest().apply {
                identifier = BlueskyServer.ALICE
                password = BlueskyServer.PASSWORD
            }
        ).data
        alice = TPAccount.of(session.did, BlueskyServer.ALICE, "bsky.social", ServiceType.Bluesky)
            .copy(token = session.accessJwt, tokenSecret = session.refreshJwt)
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        BlueskyServer.stop()
    }

    /**
     * Each pass advances the main looper's clock by 500 ms, ten times the step of the other tests,
     * so a delay scheduled on it passes within a few rounds. It gives up after timeoutMs (15 s by
     * default) without failing.
     */
    private fun settle(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    @Test
    fun aListMadeInTheEditDialogIsListedInTheListsTab() {
        val dialog = BsListEditDialogFragmentViewModel()
        // The account is given by its raw DID and raw instance name.
        dialog.loadArgs(bundleOf("account_id" to alice.accountId.rawValue, "account_instance_name" to alice.instanceName.rawValue))
        var createdListUri: String? = null
        // Collection starts before createOrEdit, so the uri emitted when the dialog closes is
        // caught.
        dialog.viewModelScope.launch { dialog.dismissEvent.collect { createdListUri = it } }
        dialog.listTitle.value = "Friends"
        dialog.listDescription.value = "people I know"

        // Creates the list on the server from the title and description set above.
        dialog.createOrEdit()
        // the dialog waits a moment after saving before it closes with the new list's uri
        settle { createdListUri != null }
        // Null here means the dialog did not emit within the timeout.
        assertNotNull(createdListUri)

        // A lists pane for alice with no further parameters. Unlike the timeline and chat tests,
        // no job is marked running.
        val pane = PaneInfoImpl(PaneType.BS_LISTS).also { it.accountIdWIN = alice.accountIdWIN }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        val lists = BsListsFragmentViewModel()
        lists.onCreate(pagerFragmentViewModel, MainActivityViewModelImpl(app))
        lists.startInitialLoader()
        // Waits for a loaded list and for the refresh to end, so the items are not a partial
        // state.
        settle { lists.items.value != null && !lists.isRefreshing.value }

        // single fails if no list, or more than one, is named Friends.
        val friends = lists.items.value!!.single { it.name == "Friends" }
        assertEquals(createdListUri, friends.uri)
        assertEquals("people I know", friends.description)
    }
}
