/*
 * Tests MisskeyTimelineRepository.fetchAsync for the home pane against a local FediverseServer,
 * and checks the authors of the notes it returns. setUp starts the server on a free port and adds
 * the account with the token its client sends. tearDown deletes the account and stops the server.
 * The pager view model must get onCreate with the pane bundle before paneInfo, tabAccountIdWIN and
 * lastMisskeyRequestDelegate are read, because those are passed to the repository.
 */
package com.fennoria.pf_fediverse

import android.app.Application
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.timeline_repository.repository_fediverse.MisskeyTimelineRepository
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.LinkedList

/**
 * The Misskey home tab's first load, as MisskeyFetcher runs it with the tab's pager view model,
 * against the Misskey stand-in: alice's home holds her own notes and those of the users she follows.
 */
@RunWith(RobolectricTestRunner::class)
class MkyHomeTimelineTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("2", "alice", host, ServiceType.Misskey).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    @Test
    fun homeTimelineLoadsTheFollowedUsersNotes() {
        val pane = PaneInfoImpl(PaneType.MKY_HOME_TIMELINE).also { it.accountIdWIN = alice.accountIdWIN }
        val viewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        viewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))

        val list = LinkedList<ListData>()
        // the notes' save to the tab's records runs in the scope given; this one waits for it
        val result = runBlocking {
            // With the runBlocking scope as the repository's scope, runBlocking returns only after
            // every job launched in that scope has finished.
            MisskeyTimelineRepository(logger, viewModel.lastMisskeyRequestDelegate, this)
                .fetchAsync(viewModel.paneInfo, MkyPager(limit = 20L), viewModel.tabAccountIdWIN, list, app)
        }

        // newTweets holds the notes this fetch returned.
        val notes = result.newTweets
        assertTrue(notes.any { it.user.username == "bob" && it.text?.startsWith("Hello everyone") == true })
        // Set difference: any author other than the three names makes the set non-empty, and the
        // failure message then names that author.
        assertEquals(emptySet<String>(), notes.map { it.user.username }.toSet() - setOf("alice", "bob", "dave"))
    }
}
