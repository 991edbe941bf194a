/*
 * Builds a timeline view model by hand, without an activity, and runs the favourite, boost and
 * bookmark use cases against a local fediverse server. setUp stores alice in fresh databases and
 * links a pager view model, built from a pane's JSON, into the timeline view model; tearDown
 * deletes her account and stops the server. Each test posts its own toot through a Mastodon4j
 * client for alice, runs an action, and then reads the toot back with onServer to check what
 * changed.
 */
package com.fennoria.pf_fediverse

import android.app.Application
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstBoostActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.presenter.MstUnboostActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstAddFavoriteActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstBookmarkActionUseCase
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstRemoveFavoriteActionUseCase
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.shared_core.util.Mastodon4jUtil
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The toot actions of a Mastodon home tab (favourite, boost, bookmark) as the tab's menus run
 * them: each use case posts to the fediverse stand-in for the tab's account and hands back the
 * toot as the server now has it.
 */
@RunWith(RobolectricTestRunner::class)
class MstTootActionsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Passed to the client factory, which takes a logger.
     */
    private val logger = MyLogger("[test]")
    private lateinit var alice: TPAccount
    private lateinit var viewModel: TimelineViewModel

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        // Alice's id is set to 1 without asking the server; the token is the one the server
        // accepts.
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        // The client below is looked up by account id only, so the account is stored before any
        // test runs.
        AccountRepositoryImpl(app).addNewAccount(alice)
        val pane = PaneInfoImpl(PaneType.MST_HOME_TIMELINE).also { it.accountIdWIN = alice.accountIdWIN }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        // The pager view model reads its pane from the paneInfoJson entry of this bundle.
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        // the fragment's coroutine runner marks its job running while an action is on
        pagerFragmentViewModel.setCurrentJobRunning()
        viewModel = TimelineViewModel(app, SavedStateHandle()).also {
            // onCreate links the timeline view model to the pager, shared and main view models;
            // the use cases take it or its pager view model.
            it.onCreate(pagerFragmentViewModel, SharedTimelineFragmentViewModel(), MainActivityViewModelImpl(app))
        }
    }

    @After
    fun tearDown() {
        // Deleting the account and stopping the server leaves neither for the next test.
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * A getter, so each access calls getMastodonClient for alice's account.
     */
    private val client get() = Mastodon4jUtil.getMastodonClient(alice.accountIdWIN, logger)

    /**
     * Posts plain text, with every other option left null or false.
     */
    private fun toot(text: String): Status = client.statuses
        .postStatus(text, null, null, false, null, null, null, null).executeAndGetValue()

    /**
     * Reads the toot back by id, so checks see the server's flags and counts rather than the use
     * case's copy.
     */
    private fun onServer(status: Status): Status = client.statuses.getStatus(status.id).executeAndGetValue()

    @Test
    fun favouriteAndRemoveTheFavourite() = runBlocking {
        val status = toot("a toot to like")
        val added = MstAddFavoriteActionUseCase(viewModel, status, alice.accountIdWIN).startAsync()
        assertEquals(MstAddFavoriteActionUseCase.ResultType.Favorited, added.type)
        assertTrue(added.updatedStatus!!.isFavourited)
        // The count is 1 because only alice has liked this new toot.
        assertEquals(1L, onServer(status).favouritesCount)

        val removed = MstRemoveFavoriteActionUseCase(viewModel, status, alice.accountIdWIN).startAsync()
        assertFalse(removed.updatedStatus!!.isFavourited)
        assertFalse(onServer(status).isFavourited)
    }

    @Test
    fun boostAndUndoTheBoost() = runBlocking {
        val status = toot("a toot to boost")
        assertEquals(MstBoostActionUseCase.Result.Boosted, MstBoostActionUseCase(viewModel, status, alice.accountIdWIN).startAsync())
        assertTrue(onServer(status).isReblogged)
        assertEquals(1L, onServer(status).reblogsCount)

        // The result is not checked; the server state after the call is.
        MstUnboostActionUseCase(viewModel, status, alice.accountIdWIN).startAsync()
        assertFalse(onServer(status).isReblogged)
    }

    @Test
    fun bookmarkingABoostMarksTheBoostedTootAndHandsBackTheBoostRow() = runBlocking {
        val status = toot("a toot to keep")
        // The boost is posted straight through the client, so its status wraps the original toot.
        val boost = client.statuses.postReblog(status.id).executeAndGetValue()
        // This use case takes the pager view model rather than the timeline one, and gets the
        // boost row, not the original toot.
        val result = MstBookmarkActionUseCase(viewModel.pagerFragmentViewModel, boost, alice.accountIdWIN).startAsync()
        // the row shown is the boost: its id, with the boosted toot now bookmarked
        assertEquals(boost.id, result.updatedStatus!!.id)
        assertTrue(onServer(status).isBookmarked)
    }
}
