/*
 * Runs the trends tab's view model against a TwitterServer that setUp seeds with three tweets of
 * the account. A pager view model is created from a TW_TREND pane's JSON, and start passes it with
 * a main view model to TwTrendFragmentViewModel.onCreate, the way the fragment would. Each test
 * then loads trends through refresh, loadItems or a place choice. The checks cover the ranked
 * names, the cache file TrendRepository keeps per place, the load time kept in the shared
 * SavedStateHandle, and the place spinner built from the available places.
 */
package com.fennoria.pf_tw

import android.app.Application
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_tw.TwitterInstanceProviderImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.trend.TwTrendFragmentViewModel
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import com.fennoria.pf_tw.trend.repository.SelectedPlaceRepository
import com.fennoria.pf_tw.trend.repository.TrendRepository
import com.fennoria.stubs.twitter.TwitterServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The trends tab as its fragment starts it: the view model gets the tab's pager view model and
 * the main view model, then loads the trends of the chosen place from the Twitter stand-in (the
 * hashtags of the last day's tweets; a country counts only tweets in its language).
 */
@RunWith(RobolectricTestRunner::class)
class TwTrendScreenTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = TwitterServer()
    private val alice = TPAccount(
        ServiceType.Twitter, AccountId("1001"), ScreenName("alice").withTwitterInstance,
        "", "", "", null, null, null, null, "auth_token=alice-auth-token; ct0=csrf-alice; twid=u%3D1001", null, null,
    )
    /**
     * Shared by the pager view model and by the one rebuilt in the saved state test; that sharing
     * is how the load time carries over to the new instance.
     */
    private val savedState = SavedStateHandle()
    private val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, savedState)

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalServerHttpClient")
        System.setProperty("twitter4j.http.localServer", server.start(0))
        AccountRepositoryImpl(app).addNewAccount(alice)
        val twitter = TwitterInstanceProviderImpl().getTwitterInstance(alice)
        // The Kotlin tag appears twice in different case, so it ranks first once names lowercases
        // the results. The Japanese tweet is the only one that counts when a country filters by
        // language.
        listOf("#Kotlin is fun", "more #kotlin and #Android", "東京で #ラーメン を食べた").forEach { twitter.updateStatus(it) }
        val pane = PaneInfoImpl(PaneType.TW_TREND).also { it.accountIdWIN = alice.accountIdWIN }
        // paneInfoJson and position are the arguments the pager view model reads in onCreate. The
        // pane carries the account, so the trend requests go out as that account.
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        server.stop()
        System.clearProperty("twitter4j.http.localServer")
    }

    private fun start(): TwTrendFragmentViewModel {
        val viewModel = TwTrendFragmentViewModel()
        viewModel.onCreate(pagerFragmentViewModel, MainActivityViewModelImpl(app))
        return viewModel
    }

    /**
     * Lowercased so that #Kotlin and #kotlin compare as one name in the asserts.
     */
    private fun names(viewModel: TwTrendFragmentViewModel) = viewModel.uiState.value.items.map { it.name.lowercase() }

    // the loads run on the view model's scope and the network on IO: wait until they settle
    private fun settle(done: () -> Boolean) {
        // Gives up after 10 s without failing. The asserts that follow show what did not settle.
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }

    @Test
    fun withNoPlaceChosenTheWorldwideTrendsAreListedMostUsedFirstAndKeptInTheCacheFile() {
        val viewModel = start()
        viewModel.refresh()
        settle { viewModel.itemCount > 0 && !viewModel.isRefreshing.value }
        // #kotlin is used twice
        assertEquals("#kotlin", names(viewModel).first())
        assertEquals(setOf("#kotlin", "#android", "#ラーメン"), names(viewModel).toSet())

        val cached = runBlocking {
            // A new repository for the same worldwide place reads the file the view model wrote.
            // This checks the cache separately from the view model's in-memory list.
            TrendRepository(pagerFragmentViewModel, UserSelectedPlace("WorldWide", 1, null)).loadFromFile()
        }
        assertEquals(names(viewModel), cached!!.trends.map { it.name.lowercase() })
    }

    @Test
    fun aFreshCacheFileThatCannotBeReadIsReplacedByTheTrendsFromTheNetwork() {
        val repository = TrendRepository(pagerFragmentViewModel, UserSelectedPlace("WorldWide", 1, null))
        // as after a write cut short
        repository.store.saveAsString("[{\"trends\":[{\"name\":\"#kot")
        val viewModel = start()
        // loadItems is awaited inside runBlocking, so no settle is needed. The unreadable file
        // yields no trends, and the network result is written over it.
        runBlocking { viewModel.loadItems(false) }
        assertEquals(setOf("#kotlin", "#android", "#ラーメン"), names(viewModel).toSet())
        assertEquals(names(viewModel), runBlocking { repository.loadFromFile() }!!.trends.map { it.name.lowercase() })
    }

    @Test
    fun aTabRebuiltFromItsSavedStateStillKnowsWhenTheTrendsWereLoaded() {
        val viewModel = start()
        viewModel.refresh()
        settle { viewModel.itemCount > 0 && !viewModel.isRefreshing.value }
        // mLastLoadedTime is set by the load. A new PagerFragmentViewModelImpl built on the same
        // SavedStateHandle has to read the same value back.
        val loadedAt = pagerFragmentViewModel.mLastLoadedTime
        assertTrue(loadedAt > 0)
        // as after the app was stopped in the background
        assertEquals(loadedAt, PagerFragmentViewModelImpl(app, savedState).mLastLoadedTime)
    }

    @Test
    fun choosingACountryFromTheAvailablePlacesSavesItAndListsItsTrends() {
        val viewModel = start()
        runBlocking { viewModel.loadAvailablePlacesFromAPI() }
        // with no country known, the countries and the worldwide place
        val spinner = viewModel.uiState.value.placeSpinnerItems
        assertEquals(listOf("Worldwide", "Japan", "United States"), spinner.map { it.name })

        // Index 1 is Japan in the list just asserted. Selecting it saves the place and reloads the
        // trends for it.
        viewModel.onPlaceSelected(1, spinner[1])
        settle { names(viewModel).isNotEmpty() && !viewModel.isRefreshing.value }
        // only the Japanese tweet counts for Japan; the country's towns are offered next
        assertEquals(listOf("#ラーメン"), names(viewModel))
        // The choice is persisted: a fresh SelectedPlaceRepository loads it back.
        assertEquals(23424856, SelectedPlaceRepository().load().woeid)
        // drop(1) skips the first spinner entry. The town names keep the leading space the spinner
        // gives them.
        assertEquals(listOf("Japan", " Tokyo", " Osaka"), viewModel.uiState.value.placeSpinnerItems.drop(1).map { it.name })
    }

    @Test
    fun aCountryWithNoTrendPlacesFallsBackToTheCountries() {
        val viewModel = start()
        // A country for which the server lists no places, so the spinner falls back to the same
        // list as with no country at all.
        viewModel.selectedCountryCode = "FR"
        runBlocking { viewModel.loadAvailablePlacesFromAPI() }
        assertEquals(listOf("Worldwide", "Japan", "United States"), viewModel.uiState.value.placeSpinnerItems.map { it.name })
    }
}
