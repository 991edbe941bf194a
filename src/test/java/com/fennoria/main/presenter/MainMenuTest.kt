/*
 * Drives the home screen's bottom-toolbar menu under Robolectric against a local FediverseServer
 * with a signed-in Mastodon account, covering Settings, the other menu and the event log. setUp
 * opens fresh databases, starts the server and reads the account id from verify_credentials. It
 * then registers that account in the Koin-held account store as the current account; tearDown
 * removes it, stops the server and clears any WorkManager delegate. Each test starts FennoRia
 * through startHome, opens the menu with pickFromMainMenu, and reads popups and dialogs through
 * helpers that poll the main looper until a result appears.
 */
package com.fennoria.main.presenter

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.App
import com.fennoria.FennoRia
import com.fennoria.R
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.core.ConfigActivityAlias
import com.fennoria.core.DeckFactory
import com.fennoria.domain.DeckType
import com.fennoria.domain.EventLog
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.main.event_log.ShowEventLogPresenter.EventLogListItem
import com.fennoria.network_waterfall_chart.NetworkWaterfallChartActivity
import com.fennoria.periodic_job_impl.PeriodicUpdateWorker
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.shared_core.TPConfig
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/**
 * The main menu (the bottom toolbar's menu button) of alice's home screen on the Mastodon
 * stand-in: Settings, the other menu and the event log.
 */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var base: String
    private lateinit var alice: TPAccount

    @Before
    fun setUp() {
        // Each test starts on empty databases, so decks and event logs from other tests can't show
        // up.
        com.fennoria.db_impl.openFreshDatabases()
        base = FediverseServer.start(0)
        // Asks the server which account the bearer token belongs to; only its id is used, so the
        // local account id matches the server's.
        val me = JSONObject(URL("$base/api/v1/accounts/verify_credentials").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer token-alice") }.getInputStream().bufferedReader().readText())
        // The token is copied in after of(), so the app's own API calls authenticate as this
        // account.
        alice = TPAccount.of(me.getString("id"), "alice", base.removePrefix("http://"), ServiceType.Mastodon).copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        // Saved as the current account as well, so the home screen opens on it.
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
    }

    @After
    fun tearDown() {
        // Clears the WorkManager instance set up by WorkManager.initialize in the event-log test,
        // so a later test can initialize it again.
        WorkManagerImpl.setDelegate(null)
        // The account store is reached through the shared Koin container, so the account is
        // removed explicitly after each test.
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * Polls for up to 20 seconds. Each round advances the paused main looper by 100 ms so posted
     * UI work runs, then returns the first non-null result of what. Background threads get 20 ms
     * of real time between rounds. On timeout it throws AssertionError instead of returning null.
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

    private fun startHome(): FennoRia {
        // setup() runs the activity through create, start and resume; the timeline fragment
        // appears only later, hence the wait.
        val activity = Robolectric.buildActivity(FennoRia::class.java).setup().get()
        waitFor { activity.getCurrentFragmentAs(MstTimelineFragment::class.java) }
        return activity
    }

    /** Presses the bottom toolbar's menu button and taps the item. */
    private fun pickFromMainMenu(activity: FennoRia, titleRes: Int) {
        // The menu opens as a popup window whose content view is a grid of cells.
        activity.binding.drawerLayoutArea.bottomToolbarLayout.menuButton.performClick()
        val grid = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
        // Each cell's last child is read as its label, and the cell whose label equals the
        // resource string is clicked; first() throws if none matches.
        cells.first { (it.getChildAt(it.childCount - 1) as TextView).text == activity.getString(titleRes) }.performClick()
        // Runs the click's posted work, so the dialog or activity it opens exists before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds every row fresh from the adapter with no convert view; the rows are detached from the
     * list and serve only to read or click their children.
     */
    private fun rowsOf(list: ListView): List<View> = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    /** The rows of a menu dialog, whose text views take the click. */
    private fun menuRows(list: ListView): List<TextView> = rowsOf(list).map { it.findViewById(android.R.id.text1)!! }

    /**
     * Waits for the newest dialog that is still showing, for both the platform and the AppCompat
     * AlertDialog. A dismissed dialog, or one of another kind, yields null and keeps the wait
     * going.
     */
    private fun latestListDialog(): ListView = waitFor {
        when (val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }) {
            is AlertDialog -> dialog.listView
            is androidx.appcompat.app.AlertDialog -> dialog.listView
            else -> null
        }
    }

    @Test
    fun settingsOpensTheSettingsListAndTheHomeScreenReadsWhatChanged() {
        // Loads the stored settings into TPConfig first, so before holds the same value the home
        // screen reads.
        TPConfig(MyLogger("[test]")).load()
        val before = TPConfig.showSourceApp.value
        val home = startHome()
        pickFromMainMenu(home, R.string.menu_config)

        // Settings are started for a result; the home screen acts when that result comes back.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(ConfigActivityAlias::class.java.name, started.intent.component!!.className)
        // Without a ConfigMode extra, the settings open on their main list.
        assertFalse(started.intent.hasExtra("ConfigMode"))
        // The started intent is only recorded, not launched, so ConfigActivity is built here with
        // that same intent.
        val config = Robolectric.buildActivity(ConfigActivity::class.java, started.intent).setup().get()
        val list = config.supportFragmentManager.findFragmentById(com.fennoria.config_impl.R.id.main_nav_host) as ConfigMainFragment
        val screen = list.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == config.getString(R.string.config_timeline_display_settings_category) }.performClick()
        // Lets the category click's navigation replace the fragment in the nav host before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val page = config.supportFragmentManager.findFragmentById(com.fennoria.config_impl.R.id.main_nav_host) as PreferenceFragmentCompat
        // Toggling the checkbox writes the stored preference.
        page.findPreference<CheckBoxPreference>(TPConfig.showSourceApp.prefKey)!!.performClick()
        // The in-memory TPConfig value is still the old one right after the toggle.
        assertEquals(before, TPConfig.showSourceApp.value)

        // back on the home screen, the settings are loaded again
        config.finish()
        // Even a cancelled result makes the home screen load the settings again, which brings the
        // toggled value into TPConfig.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(!before, TPConfig.showSourceApp.value)
    }

    @Test
    fun theOtherMenuShowsTheTabsItemsAndShowUserOpensThatUser() {
        val home = startHome()
        pickFromMainMenu(home, R.string.another_menu)

        // Only checks that each expected title is present, not their order or how many there are.
        val titles = menuRows(latestListDialog()).map { it.text.toString() }
        for (res in listOf(R.string.menu_page_config, R.string.menu_show_user, R.string.menu_search_user,
            R.string.menu_show_block_users, R.string.menu_campaign_ad, R.string.menu_about)) {
            assertTrue(home.getString(res), home.getString(res) in titles)
        }
        // The rows are rebuilt and the text view is clicked, since it is the text view that takes
        // the click.
        menuRows(latestListDialog()).first { it.text == home.getString(R.string.menu_show_user) }.performClick()

        // the user list of the dialog is filled with the users alice follows; bob is picked
        fun screenNameOf(row: View) = row.findViewById<TextView>(com.fennoria.core.R.id.screen_name_text)!!.text.toString()
        // Polls the latest dialog's list until a row's screen name contains bob, because the rows
        // arrive from the server after the dialog shows.
        val users = waitFor {
            (ShadowDialog.getLatestDialog()?.findViewById<ListView>(com.fennoria.core.R.id.list))
                ?.takeIf { list -> rowsOf(list).any { screenNameOf(it).contains("bob") } }
        }
        val bob = rowsOf(users).indexOfFirst { screenNameOf(it).contains("bob") }
        // The pick goes through the ListView's item click by position, with 0 as the id argument.
        users.performItemClick(users, bob, 0)

        // The user timeline opens as a new FennoRia started for a result, with the deck type and
        // screen name as extras.
        val started = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(FennoRia::class.java.name, started.component!!.className)
        // The -1 default makes a missing FENNORIA_TYPE extra fail the comparison.
        assertEquals(DeckType.MST_USERTIMELINE.rawValue, started.getIntExtra("FENNORIA_TYPE", -1))
        assertEquals("bob", started.getStringExtra("USER_SCREEN_NAME"))
    }

    @Test
    fun theEventLogListsTheAppsEventsAndOpensTheWaterfallChart() {
        // the home tab takes part in the periodic update, which logs what it fetched
        DeckFactory(MyLogger("[test]")).createDefaultDeck(ServiceType.Mastodon).apply {
            // Only the first pane of the home timeline type is switched to auto update before the
            // deck is saved for the account.
            value.first { it.type == PaneType.MST_HOME_TIMELINE }.useAutoUpdate = true
        }.save(alice.accountIdWIN)
        // Default configuration; tearDown clears this instance again.
        WorkManager.initialize(app, Configuration.Builder().build())
        // The worker is run once on demand instead of waiting for its schedule.
        val request = OneTimeWorkRequestBuilder<PeriodicUpdateWorker>().build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // Waits for any finished state; the next line then requires SUCCEEDED, so a failed or
        // cancelled run fails the test.
        waitFor { workManager.getWorkInfoById(request.id).get()!!.state.takeIf { it.isFinished } }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)

        val home = startHome()
        pickFromMainMenu(home, R.string.menu_event)
        val list = latestListDialog()
        // Reads the log entries behind the rows from the adapter's items, skipping items with no
        // eventLog.
        val logs = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as EventLogListItem).eventLog }
        val update = logs.indexOfFirst { it.type == EventLog.EventType.NewTootsOrNotes }
        // The message prints every entry read, if no new-posts entry was logged.
        assertTrue(logs.toString(), update >= 0)

        // The long-press listener is called directly, with no row view.
        list.onItemLongClickListener.onItemLongClick(list, null, update, 0)
        val menu = latestListDialog()
        // The chart item is matched by its literal text.
        menuRows(menu).first { it.text == "Network Waterfall Chart" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val chart = shadowOf(home).nextStartedActivity
        assertEquals(NetworkWaterfallChartActivity::class.java.name, chart.component!!.className)
        // The chart is told which entry to show through its createdAt time.
        assertEquals(logs[update].createdAt, chart.getLongExtra("CREATED_AT", 0))
        // the chart has the update's fetches to show (it closes on a time with none)
        assertFalse(Robolectric.buildActivity(NetworkWaterfallChartActivity::class.java, chart).setup().get().isFinishing)
    }
}
