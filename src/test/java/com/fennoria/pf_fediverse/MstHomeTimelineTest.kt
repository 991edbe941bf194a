package com.fennoria.pf_fediverse

import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * A Mastodon account's home tab in the running app: the main screen's pager gets its first tab
 * from the FragmentProvider (MstTimelineFragment), which loads alice's home from the fediverse
 * stand-in: her own toots and those of the accounts she follows, not carol's.
 */
@RunWith(RobolectricTestRunner::class)
class MstHomeTimelineTest {

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        val host = FediverseServer.start(0).removePrefix("http://")
        val alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        FediverseServer.stop()
    }

    @Test
    fun homeTabLoadsTheFollowedAccountsToots() {
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()

        val fragment = activity.supportFragmentManager.fragments
            .filterIsInstance<MstTimelineFragment>().first()
        assertEquals(PaneType.MST_HOME_TIMELINE, fragment.paneType)

        // the first load runs off the main thread and shows its rows on it
        var toots = emptyList<MstStatusListData>()
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            toots = fragment.viewModel.mStatusList.filterIsInstance<MstStatusListData>()
            if (toots.isNotEmpty()) break
            Thread.sleep(50)
        }

        val authors = toots.mapNotNull { it.status?.account?.acct }.toSet()
        assertTrue(toots.any { it.status?.content?.contains("Hello everyone, this is Bob") == true })
        assertEquals(emptySet<String>(), authors - setOf("alice", "bob", "dave@remote.example"))
    }
}
