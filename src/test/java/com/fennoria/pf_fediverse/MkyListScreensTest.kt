/*
 * Tests the Misskey list tabs' view models (antennas, channels, clips, trend), the clip edit
 * dialog, antenna pinning and a list-members pane against a local FediverseServer. startTab builds
 * the same chain a tab fragment does. It creates a pane for the account and a pager view model
 * from the pane's bundle. It then calls the tab's onCreate with the pager and main view models,
 * runs the load lambda and waits until items arrive and refreshing ends. Two tests use real
 * screens instead: the channels fragment added to a plain activity, and FennoRia opened with an
 * intent from Koin's ActivityProvider. idleUntil is the shared wait for background loads.
 */
package com.fennoria.pf_fediverse

import android.app.Application
import android.os.Looper
import android.preference.PreferenceManager
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.fennoria.di.FragmentProviderFullImpl
import com.fennoria.pf_fediverse.mky_channels.MkyChannelsFragment
import org.robolectric.Robolectric
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fennoria.FennoRia
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyUserListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import androidx.lifecycle.viewModelScope
import com.fennoria.pf_fediverse.mky_antennas.MkyAntennasFragmentViewModel
import com.fennoria.pf_fediverse.mky_clip_edit_dialog.MkyClipEditDialogFragmentViewModel
import com.fennoria.pf_fediverse.mky_channels.MkyChannelsFragmentViewModel
import com.fennoria.pf_fediverse.mky_clips.MkyClipsFragmentViewModel
import com.fennoria.pf_fediverse.mky_trend.MkyTrendFragmentViewModel
import com.fennoria.pf_fediverse.mky_user.MkyUserTimelineFragment
import com.fennoria.shared_api.ActivityProvider
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import misskey4j.api.request.UsersListsListRequest
import misskey4j.api.request.users.UsersShowSingleRequest
import org.junit.After
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Misskey list tabs (antennas, channels, clips, trends) as their fragments start them: the view
 * model gets the tab's pager view model and the main view model, then loads from the Misskey
 * stand-in (alice's seeded antenna, channel and clip; the hashtags of the public notes). The app's
 * Koin module does not start yet without the network screens' providers: the repositories' test
 * container stands in. A list's members pane opens on the main screen (FennoRia) as the app starts it.
 */
@RunWith(RobolectricTestRunner::class)
class MkyListScreensTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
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
     * Generic over LazyColumnViewModel, so the load lambda can call the concrete view model's own
     * loader (startInitialLoader or refresh).
     */
    private fun <T : LazyColumnViewModel> startTab(
        viewModel: T,
        paneType: PaneType,
        mainActivityViewModel: MainActivityViewModelImpl = MainActivityViewModelImpl(app),
        load: T.() -> Unit,
    ): T {
        val pane = PaneInfoImpl(paneType).also { it.accountIdWIN = alice.accountIdWIN }
        val pagerFragmentViewModel = PagerFragmentViewModelImpl(app, SavedStateHandle())
        pagerFragmentViewModel.onCreate(bundleOf("paneInfoJson" to pane.toJsonText(), "position" to 0))
        viewModel.onCreate(pagerFragmentViewModel, mainActivityViewModel)
        viewModel.load()
        // the load runs on the view model's scope and the network on IO: wait until it settles
        idleUntil(Duration.ZERO) { viewModel.itemCount != 0 && !viewModel.isRefreshing.value }
        return viewModel
    }

    @Test
    fun antennasChannelsAndClipsListWhatTheAccountHas() {
        val antennas = startTab(MkyAntennasFragmentViewModel(), PaneType.MKY_ANTENNAS) { startInitialLoader() }
        assertEquals(listOf("Fediverse"), antennas.items.value.map { it.name })

        val channels = startTab(MkyChannelsFragmentViewModel(), PaneType.MKY_CHANNELS) { startInitialLoader() }
        assertEquals(listOf("General"), channels.items.value.map { it.name })

        val clips = startTab(MkyClipsFragmentViewModel(), PaneType.MKY_CLIPS) { startInitialLoader() }
        assertEquals(listOf("Saved"), clips.items.value!!.map { it.name })
    }

    @Test
    fun theChannelsTabLoadsItsChannelsOnceTheProvidersFragmentIsShown() {
        val pane = PaneInfoImpl(PaneType.MKY_CHANNELS).also { it.accountIdWIN = alice.accountIdWIN }
        // The fragment comes from the same provider the app uses. setPaneInfo runs before the
        // fragment is added, so the pane is already set when its view model is created.
        val fragment = FragmentProviderFullImpl().createMkyChannelsFragment() as MkyChannelsFragment
        fragment.setPaneInfo(pane, 0)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its view model's load has started by
        // the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // A 400 ms step moves the looper's clock forward, so delayed tasks posted by the fragment
        // also run.
        idleUntil(Duration.ofMillis(400)) { fragment.viewModel.itemCount != 0 }
        assertEquals(listOf("General"), fragment.viewModel.items.value.map { it.name })
    }

    @Test
    fun trendListsTheHashtagsOfRecentNotes() {
        // The trend view model loads through refresh rather than startInitialLoader.
        val trend = startTab(MkyTrendFragmentViewModel(), PaneType.MKY_TREND) { refresh() }
        // #introduction and #fediverse are each used by two people in the seeded notes
        assertEquals(setOf("introduction", "fediverse"), trend.items.value.map { it.tag }.toSet())
    }

    @Test
    fun aClipMadeInTheEditDialogIsListedInTheClipsTab() {
        val dialog = MkyClipEditDialogFragmentViewModel()
        // The dialog finds its account from the raw account id and instance name in these two
        // keys.
        dialog.loadArgs(bundleOf("account_id" to alice.accountId.rawValue, "account_instance_name" to alice.instanceName.rawValue))
        var createdClipId: String? = null
        // Collection starts on the dialog's own scope before createOrEdit, so the new clip's id is
        // caught when the dismiss event is sent.
        dialog.viewModelScope.launch { dialog.dismissEvent.collect { createdClipId = it } }
        dialog.clipName.value = "Later"
        dialog.clipDescription.value = "To read later"

        dialog.createOrEdit()
        // the dialog waits a moment after saving before it closes with the new clip's id
        idleUntil(Duration.ofMillis(500)) { createdClipId != null }
        assertNotNull(createdClipId)

        // A new clips tab reads from the server, so the clip just made is listed beside the
        // existing one. The comparison uses a set because the order is not fixed.
        val clips = startTab(MkyClipsFragmentViewModel(), PaneType.MKY_CLIPS) { startInitialLoader() }
        assertEquals(setOf("Saved", "Later"), clips.items.value!!.map { it.name }.toSet())
    }

    @Test
    fun onlyTheAntennaTabsOfTheDeckMarkAntennasPinned() {
        val main = MainActivityViewModelImpl(app)
        val antennas = startTab(MkyAntennasFragmentViewModel(), PaneType.MKY_ANTENNAS, main) { startInitialLoader() }
        // single() requires the account to have exactly one antenna.
        val antennaId = antennas.items.value.single().id
        // A channel pane whose channelId equals the antenna's id must not count as a pin, because
        // the same id is used as a different kind of pane.
        main.deck.add(PaneInfoImpl(PaneType.MKY_CHANNEL).also { it.param.channelId = antennaId })
        // The deck change reaches the antennas view model through work posted to the main looper.
        idleMain()
        // updatePinnedAntennas recomputes the pinned ids from the deck. The looper run that
        // follows lets the new value reach pinnedAntennaIds.
        antennas.updatePinnedAntennas()
        idleMain()
        assertEquals(emptyList<String>(), antennas.pinnedAntennaIds.value)

        // Only a MKY_ANTENNA pane with this antennaId marks the antenna as pinned.
        main.deck.add(PaneInfoImpl(PaneType.MKY_ANTENNA).also { it.param.antennaId = antennaId })
        antennas.updatePinnedAntennas()
        idleMain()
        assertEquals(listOf(antennaId), antennas.pinnedAntennaIds.value)
    }

    @Test
    fun aListOfMoreMembersThanAPageShowsThemAllWithNoNextPage() {
        // one user a page; carol joins bob in alice's list "Friends"
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TweetGetCount", "1").commit()
        val misskey = Misskey4jUtil.getMisskeyInstance(alice.accountIdWIN, MyLogger("[test]"))
        // single() requires the account to have exactly one user list.
        val list = misskey.lists().list(UsersListsListRequest.builder().build()).get().single()
        // Adds carol's user id to that list on the server.
        misskey.lists().push(list.id, misskey.users().show(UsersShowSingleRequest.builder().username("carol").build()).get().id)
        val pane = PaneInfoImpl(PaneType.MKY_LIST_MEMBER).also { it.param.listIdAsString = list.id }
        // Koin's ActivityProvider builds the same intent the app uses to open the main screen on a
        // given pane.
        val intent = GlobalContext.get().get<ActivityProvider>().createMainActivityIntentWithPaneInfo(app, alice.accountIdWIN, pane)
        val activity = Robolectric.buildActivity(FennoRia::class.java, intent).setup().get()
        // The members pane is the first page (index 0) of the pager adapter.
        val members = activity.mFragmentPagerAdapter!!.getFragment(0) as MkyUserTimelineFragment
        idleUntil(Duration.ofMillis(200)) {
            // The wait also needs the pager job to be idle, so all pages have been fetched before
            // the list is read.
            members.viewModel.mStatusList.any { it is MkyUserListData } && !members.pagerFragmentViewModel.isCurrentJobRunning()
        }

        assertEquals(setOf("bob", "carol"), members.viewModel.mStatusList.mapNotNull { (it as? MkyUserListData)?.user?.username }.toSet())
        // No MKY_PAGER row remains, so the list shows no next-page row after both members are
        // loaded.
        assertEquals(0, members.viewModel.mStatusList.count { it.type == ListData.Type.MKY_PAGER })
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, a step of its clock each round, until done or 10 s have passed (loads
     * run on IO and post back to the main thread).
     */
    private fun idleUntil(step: Duration, done: () -> Boolean) {
        // The deadline is 10 s of wall time. The do-while always runs at least one round before
        // checking done.
        val until = System.currentTimeMillis() + 10_000
        do {
            // idleFor moves the looper's clock forward by step and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < until)
    }
}
