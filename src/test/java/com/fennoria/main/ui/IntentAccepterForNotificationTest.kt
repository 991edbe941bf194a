/*
 * Follows a reply notification's tap end to end under Robolectric. A mention is posted to a local
 * FediverseServer, and one run of the periodic update worker must post exactly one notification.
 * Its content intent starts IntentAccepterForNotification, which finishes at once and starts
 * FennoRia on the reply tab. A second tap, while FennoRia is on another tab, must switch that
 * running screen back. All setup happens inside the test; tearDown removes the account, stops the
 * server and clears WorkManager.
 */
package com.fennoria.main.ui

import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.App
import com.fennoria.FennoRia
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import fediverse.server.FediverseServer
import jp.quasatro.util.MyLogger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * A reply notification that the periodic update posts for a new mention on the Mastodon stand-in,
 * tapped: it opens the home screen on the reply tab, and switches a running one to it.
 */
@RunWith(RobolectricTestRunner::class)
class IntentAccepterForNotificationTest {

    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var alice: TPAccount

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * Advances the main looper's clock by 300 ms so posted UI work runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    @Test
    fun aTappedReplyNotificationShowsTheReplyTab() {
        com.fennoria.db_impl.openFreshDatabases()
        val base = FediverseServer.start(0)
        val me = JSONObject(URL("$base/api/v1/accounts/verify_credentials").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer token-alice") }.getInputStream().bufferedReader().readText())
        alice = TPAccount.of(me.getString("id"), "alice", base.removePrefix("http://"), ServiceType.Mastodon).copy(token = "token-alice")
        GlobalContext.get().get<AccountRepository>().addNewAccount(alice)
        GlobalContext.get().get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
        // alice's deck has a replies tab
        DeckFactory(MyLogger("[test]")).createDefaultDeck(ServiceType.Mastodon)
            .apply { add(PaneInfoImpl(PaneType.MST_REPLY)) }.save(alice.accountIdWIN)
        // (earlier test classes leave their screens undestroyed)
        App.sHomeCount = 0

        // Posts, as another account, a status that mentions the test account, giving the worker a
        // new mention to notify about.
        val post = URL("$base/api/v1/statuses").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Authorization", "Bearer token-bob")
        // The body is URL-encoded form data.
        post.outputStream.use { it.write("status=%40alice+hello".toByteArray()) }
        // Stops early if the server did not accept the post.
        assertEquals(200, post.responseCode)
        WorkManager.initialize(app, Configuration.Builder().build())
        val request = OneTimeWorkRequestBuilder<com.fennoria.periodic_job_impl.PeriodicUpdateWorker>().build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // Waits up to 20 seconds for the worker. The loop does not fail on timeout; single() below
        // fails instead if no notification was posted.
        val deadline = System.currentTimeMillis() + 20_000
        while (!workManager.getWorkInfoById(request.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(50)
        }
        // single() requires exactly one posted notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // tapped with no home screen running: the home screen opens on the reply tab
        notification.contentIntent.send()
        // Sending the pending intent records the activity start on the application.
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(IntentAccepterForNotification::class.java.name, tap.component!!.className)
        // create() alone is enough, because the activity forwards the intent and finishes during
        // creation.
        val trampoline = Robolectric.buildActivity(IntentAccepterForNotification::class.java, tap).create().get()
        assertTrue(trampoline.isFinishing)
        // FennoRia is built from the intent the notification activity started.
        val home = Robolectric.buildActivity(FennoRia::class.java, shadowOf(trampoline).nextStartedActivity).setup().get()
        idle()
        // The current tab's pane type tells which tab is selected.
        assertEquals(PaneType.MST_REPLY, home.viewModel.paneInfo(home.viewModel.currentTab).type)

        // tapped again while it runs on another tab: it switches to the reply tab
        home.viewModel.currentTab = 0
        idle()
        // Same tap intent again, now with a FennoRia already running, which is expected to switch
        // tabs rather than open another screen.
        Robolectric.buildActivity(IntentAccepterForNotification::class.java, tap).create()
        idle()
        assertEquals(PaneType.MST_REPLY, home.viewModel.paneInfo(home.viewModel.currentTab).type)
        // The view model's tab and the pager's page must agree.
        assertEquals(home.viewModel.currentTab, home.binding.drawerLayoutArea.pager.currentItem)
    }
}
