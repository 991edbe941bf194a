/*
 * Runs the Misskey renote, unrenote, add favourite and remove favourite use cases against a local
 * FediverseServer. After each one it checks the server's own renote or favourite list. It also
 * reloads a favourites tab row through MkyFragmentReloadNotePresenter. homeTimeline builds a
 * TimelineViewModel the way the timeline fragment does: a pager view model from the pane bundle
 * with its job marked running, then onCreate with a shared view model and a main view model. Each
 * use case is awaited with runBlocking before the server is queried, so the checks see finished
 * requests. setUp and tearDown register the account and start and stop the server around each
 * test.
 */
package com.fennoria.pf_fediverse

import android.app.Application
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyFavoriteListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.SharedTimelineFragmentViewModel
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mky_timeline.presenter.MkyFragmentReloadNotePresenter
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyAddFavoriteActionUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRemoveFavoriteActionUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyRenoteActionUseCase
import com.fennoria.pf_fediverse.mky_timeline.usecase.MkyUnrenoteActionUseCase
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragmentViewModelImpl
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import misskey4j.api.request.i.IFavoritesRequest
import misskey4j.api.request.notes.NotesLocalTimelineRequest
import misskey4j.api.request.notes.NotesRenotesRequest
import misskey4j.entity.Note
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Renote and favourite of a note on a Misskey timeline tab, by the use cases the timeline's menus
 * run (with the tab's view models as the timeline fragment makes them), against the Misskey
 * stand-in: alice acts on bob's "Hello everyone" note; a favorites tab's row is reloaded after it.
 */
@RunWith(RobolectricTestRunner::class)
class MkyNoteActionsTest {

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

    /**
     * Every call returns a new view model chain, so no timeline state carries over between calls
     * or tests.
     */
    private fun homeTimeline(): TimelineViewModel {
        val pane = PaneInfoImpl(PaneType.MKY_HOME_TIMELINE).also { it.accountIdWIN = alice.accountIdWIN }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        // the fragment's coroutine runner marks its job running while an action is on
        pagerFragmentViewModel.setCurrentJobRunning()
        return TimelineViewModel(app, SavedStateHandle()).also {
            it.onCreate(pagerFragmentViewModel, SharedTimelineFragmentViewModel(), MainActivityViewModelImpl(app))
        }
    }

    /**
     * A getter, so every read builds a client from the account's stored data.
     */
    private val misskey get() = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, logger)

    private fun bobsHello(): Note = misskey.notes().localTimeline(NotesLocalTimelineRequest.builder().limit(50L).build())
        .get().single { it.text?.startsWith("Hello everyone") == true }

    /**
     * Usernames of the renotes of the note, as the server lists them.
     */
    private fun renoterNames(note: Note) = misskey.notes().renotes(NotesRenotesRequest.builder().noteId(note.id).build())
        .get().map { it.user.username }

    /**
     * Ids of the notes the account has favourited, up to 50.
     */
    private fun favouriteIds() = misskey.accounts().iFavorites(IFavoritesRequest.builder().limit(50L).build())
        .get().map { it.note.id }

    @Test
    fun renoteAndUndoIt() {
        val timeline = homeTimeline()
        val note = bobsHello()

        runBlocking { MkyRenoteActionUseCase(timeline, note, alice.accountIdWIN).startAsync() }
        // List equality: after the renote, the account must be the only renoter.
        assertEquals(listOf("alice"), renoterNames(note))

        runBlocking { MkyUnrenoteActionUseCase(timeline, note, alice.accountIdWIN).startAsync() }
        assertEquals(emptyList<String>(), renoterNames(note))
    }

    @Test
    fun favouriteAndRemoveIt() {
        val timeline = homeTimeline()
        val note = bobsHello()

        runBlocking { MkyAddFavoriteActionUseCase(timeline, note, alice.accountIdWIN).startAsync() }
        // List equality: after the add, this note must be the account's only favourite.
        assertEquals(listOf(note.id), favouriteIds())

        runBlocking { MkyRemoveFavoriteActionUseCase(timeline, note, alice.accountIdWIN).startAsync() }
        assertEquals(emptyList<String>(), favouriteIds())
    }

    @Test
    fun aFavoriteRowReloadedAfterAnActionStaysAFavoriteRow() {
        runBlocking { MkyAddFavoriteActionUseCase(homeTimeline(), bobsHello(), alice.accountIdWIN).startAsync() }
        // single() requires exactly one favourite. Its id is the favourite's own id, which is what
        // the reload below is given.
        val favorite = misskey.accounts().iFavorites(IFavoritesRequest.builder().limit(50L).build()).get().single()
        val pane = PaneInfoImpl(PaneType.MKY_FAVORITE).also { it.accountIdWIN = alice.accountIdWIN }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        // The favourites tab uses the legacy timeline view model. The row is added directly
        // instead of being loaded.
        val favorites = LegacyTimelineFragmentViewModelImpl(app, SavedStateHandle())
        favorites.onCreate(pagerFragmentViewModel, SharedTimelineFragmentViewModel(), MainActivityViewModelImpl(app))
        favorites.mStatusList.add(MkyFavoriteListData(favorite))

        runBlocking {
            // MainScope is the presenter's scope, and runBlocking waits for reloadNoteAsync to
            // return.
            MkyFragmentReloadNotePresenter(logger, MainScope(), favorites)
                .reloadNoteAsync(favorite.id, alice.accountIdWIN, ListData.Type.MKY_FAVORITE)
        }
        val row = favorites.mStatusList.single()
        // Comparing the (type, id) pair checks that the reloaded row kept both the MKY_FAVORITE
        // type and the favourite's id, and single() checks that no row was added.
        assertEquals(ListData.Type.MKY_FAVORITE to favorite.id, row.type to row.id)
    }
}
