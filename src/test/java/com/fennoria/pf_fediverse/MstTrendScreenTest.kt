package com.fennoria.pf_fediverse

import android.app.Application
import android.os.Looper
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
import com.fennoria.pf_fediverse.mst_trend.MstTrendFragmentViewModel
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Mastodon trends tab as its fragment starts it: the view model gets the tab's pager view
 * model and the main view model, then lists the trending hashtags of the fediverse stand-in and
 * keeps them in the account's cache file.
 */
@RunWith(RobolectricTestRunner::class)
class MstTrendScreenTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        AccountRepositoryImpl(app).addNewAccount(alice)
    }

    @After
    fun tearDown() {
        AccountRepositoryImpl(app).deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    private fun startTab(load: MstTrendFragmentViewModel.() -> Unit): MstTrendFragmentViewModel {
        val pane = PaneInfoImpl(PaneType.MST_TREND).also { it.accountIdWIN = alice.accountIdWIN }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        val viewModel = MstTrendFragmentViewModel()
        viewModel.onCreate(pagerFragmentViewModel, MainActivityViewModelImpl(app))
        viewModel.load()
        // the load runs on the view model's scope and the network on IO: wait until it settles
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while ((viewModel.itemCount == 0 || viewModel.isRefreshing.value) && System.currentTimeMillis() < until)
        return viewModel
    }

    @Test
    fun refreshListsTheTrendingHashtagsAndTheNextStartReadsThemFromTheCacheFile() {
        val trend = startTab { refresh() }
        val names = trend.items.value.map { it.name.lowercase() }
        // #introduction and #fediverse are each used by two people in the seeded posts
        assertEquals(setOf("introduction", "fediverse"), names.toSet())

        // the first load of a new tab takes the stored list: no server needed
        FediverseServer.stop()
        val again = startTab { startInitialLoader() }
        assertEquals(names, again.items.value.map { it.name.lowercase() })
    }
}
