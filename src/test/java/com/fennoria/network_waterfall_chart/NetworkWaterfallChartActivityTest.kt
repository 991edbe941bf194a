/*
 * Checks NetworkWaterfallChartActivity, which opens with a CREATED_AT time and charts the
 * auto-update fetch results found in the event log near that time. Each test writes one EventLog
 * entry whose message is the JSON array from TabAutoUpdaterUtil.fetchResultsToJsonArray. It then
 * opens the screen and reads the fetch titles from the activity's
 * NetworkWaterfallChartActivityViewModel. Fresh databases before each test keep one test's log
 * entries out of the other.
 */
package com.fennoria.network_waterfall_chart

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_impl.openFreshDatabases
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.EventLog
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TabId
import com.fennoria.shared_core.util.TabAutoUpdaterUtil
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkWaterfallChartActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    @Before
    fun freshDatabases() {
        openFreshDatabases()
    }

    /**
     * The chart of an auto update shows the fetches logged around that time; a time with nothing
     * logged closes the screen.
     */
    @Test
    fun chartsTheFetchesLoggedAroundTheTime() {
        // A fixed time in epoch milliseconds; the times the screen opens at are offsets from it.
        val at = 1_700_000_000_000L
        val account = AccountIdWIN(AccountId("1"), InstanceName.twitter)
        // The fetch times are 300 and 120; the entry below is given 420, their sum.
        val results = listOf(
            AutoUpdaterFetchResult(account, "Home", TabId(1), 3, 0, "", fetchTime = 300),
            AutoUpdaterFetchResult(account, "Mentions", TabId(2), 0, 0, "", fetchTime = 120),
        )
        // The store comes from the app's Koin graph and takes a logger as its parameter.
        val store = GlobalContext.get().get<EventLogDataStore> { parametersOf(MyLogger("[test]")) }
        store.add(
            EventLog(0, EventLog.Level.Info, AccountId("1"), EventLog.EventType.NewTweets,
                TabAutoUpdaterUtil.fetchResultsToJsonArray(results).toString(), 3, "", at, 420)
        )

        // Each call builds and sets up a new activity for the given time.
        fun open(time: Long) = Robolectric.buildActivity(
            NetworkWaterfallChartActivity::class.java,
            Intent(app, NetworkWaterfallChartActivity::class.java).putExtra("CREATED_AT", time)
        ).setup().get()

        // Two seconds after the logged time counts as near it: the screen stays open and holds
        // both results in the order they were logged.
        val activity = open(at + 2000)
        assertFalse(activity.isFinishing)
        val viewModel = androidx.lifecycle.ViewModelProvider(activity)[NetworkWaterfallChartActivityViewModel::class.java]
        assertEquals(listOf("Home", "Mentions"), viewModel.fetchResults.map { it.title })

        // Sixty seconds after the logged time nothing matches, and the activity is finishing as
        // soon as setup returns.
        assertTrue(open(at + 60_000).isFinishing)
    }

    /** Recreating the screen, e.g. on rotation, keeps one bar per logged fetch. */
    @Test
    fun keepsOneBarPerFetchAfterRecreation() {
        val at = 1_700_000_000_000L
        val account = AccountIdWIN(AccountId("1"), InstanceName.twitter)
        val results = listOf(AutoUpdaterFetchResult(account, "Home", TabId(1), 3, 0, "", fetchTime = 300))
        GlobalContext.get().get<EventLogDataStore> { parametersOf(MyLogger("[test]")) }.add(
            EventLog(0, EventLog.Level.Info, AccountId("1"), EventLog.EventType.NewTweets,
                TabAutoUpdaterUtil.fetchResultsToJsonArray(results).toString(), 3, "", at, 300)
        )
        val controller = Robolectric.buildActivity(
            NetworkWaterfallChartActivity::class.java,
            Intent(app, NetworkWaterfallChartActivity::class.java).putExtra("CREATED_AT", at)
        ).setup()
        // recreate rebuilds the activity while the ViewModel is kept. One title afterwards means
        // loading again did not append the same fetch a second time.
        controller.recreate()
        val viewModel = androidx.lifecycle.ViewModelProvider(controller.get())[NetworkWaterfallChartActivityViewModel::class.java]
        assertEquals(listOf("Home"), viewModel.fetchResults.map { it.title })
    }
}
