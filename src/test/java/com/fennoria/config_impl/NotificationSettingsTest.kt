/*
 * Runs the notification, message and movie player pages under Robolectric and checks the app code
 * that reads them: NotificationConfig, TPConfig, the "notification" preferences file, and the
 * WorkManager jobs of PeriodicJobProviderImpl and PeriodicUpdateWorker. Pages are reached through
 * open from the main list, and preferences change by clicks or by callChangeListener followed by
 * setting value. WorkManager is initialized in setUp before each test and dropped in tearDown, so
 * each test starts with a new instance. One test starts a local FediverseServer, registers an
 * account in Koin's repositories and waits for a real worker run.
 */
package com.fennoria.config_impl

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.App
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigMainFragment
import com.fennoria.core.NotificationConfig
import com.fennoria.periodic_job_impl.PeriodicJobProviderImpl
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.periodic_job_impl.PeriodicJobUseCase
import com.fennoria.periodic_job_impl.PeriodicUpdateWorker
import fediverse.server.FediverseServer
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The notification, message and movie player pages opened from the settings list: what they
 * change is what the app's notification code and settings (NotificationConfig, TPConfig) read.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // initialize throws when an instance already exists, so it depends on tearDown clearing
        // the previous one.
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        // Clearing the delegate drops the singleton, letting the next setUp initialize again.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Same flow as the other settings tests: click the main list entry, idle the looper, return
     * the page now in the nav host.
     */
    private fun ConfigActivity.open(titleRes: Int): PreferenceFragmentCompat {
        val main = supportFragmentManager.findFragmentById(R.id.main_nav_host) as ConfigMainFragment
        val screen = main.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == getString(titleRes) }.performClick()
        ShadowLooper.idleMainLooper()
        return supportFragmentManager.findFragmentById(R.id.main_nav_host) as PreferenceFragmentCompat
    }

    /**
     * Lists only enqueued work under the provider's unique name; cancelled work leaves the
     * ENQUEUED state, so an empty list means nothing is scheduled.
     */
    private fun scheduled(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(PeriodicJobUseCase.WORK_NAME).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun theNotificationPageDrivesThePeriodicUpdateAndWhichNotificationsShow() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val page = activity.open(R.string.config_notification_category)

        // the interval entry follows the periodic update switch
        val interval = page.findPreference<ListPreference>("NotificationIntervalMinutes")!!
        // The interval stays disabled while the periodic update switch is off, its starting state
        // here.
        assertFalse(interval.isEnabled)
        page.findPreference<CheckBoxPreference>("UseIntervalNotification")!!.performClick()
        assertTrue(interval.isEnabled)
        assertTrue(interval.callChangeListener("5"))
        interval.value = "5"
        // Only the digits of the summary are compared, so its wording does not matter; "5" gives
        // "5".
        assertEquals("5", interval.summary.toString().filter { it.isDigit() })
        // Reply notifications start on; this click turns them off, as the later assertion shows.
        page.findPreference<CheckBoxPreference>("ShowReplyNotification")!!.performClick()

        // A new NotificationConfig reads the stored values: 5 minutes becomes 5 * 60000 = 300000
        // ms.
        val config = NotificationConfig()
        assertTrue(config.usePeriodicUpdater)
        assertEquals(5 * 60_000L, config.notificationIntervalMillis)
        assertFalse(config.showReplyNotification)
        // DM notifications were not touched and stay on.
        assertTrue(config.showDmNotification)
        // the app's periodic job provider now schedules the update worker; turned off, it cancels it
        PeriodicJobProviderImpl().startOrCancelIntervalNotification(app)
        // With the switch on, the provider enqueues one unique update job.
        assertEquals(1, scheduled().size)
        page.findPreference<CheckBoxPreference>("UseIntervalNotification")!!.performClick()
        assertFalse(interval.isEnabled)
        // With the switch off, the same call cancels the job, leaving nothing enqueued.
        PeriodicJobProviderImpl().startOrCancelIntervalNotification(app)
        assertTrue(scheduled().isEmpty())
    }

    @Test
    fun withReplyNotificationsOffTheUpdateWorkerPostsNoneForANewMention() {
        // Fresh databases keep accounts from other tests out of the worker's run.
        com.fennoria.db_impl.openFreshDatabases()
        val base = FediverseServer.start(0)
        val alice = TPAccount.of("1", "alice", base.removePrefix("http://"), ServiceType.Mastodon)
            .copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        // Making alice current lets the worker poll her account.
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
        try {
            val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
            // Turns reply notifications off before the mention arrives.
            activity.open(R.string.config_notification_category)
                .findPreference<CheckBoxPreference>("ShowReplyNotification")!!.performClick()

            val post = URL("$base/api/v1/statuses").openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Authorization", "Bearer token-bob")
            // Another user posts the form-encoded status "@alice hello", a mention of alice.
            post.outputStream.use { it.write("status=%40alice+hello".toByteArray()) }
            assertEquals(200, post.responseCode)

            // A one-time request runs the worker now instead of waiting for the periodic interval.
            val request = OneTimeWorkRequestBuilder<PeriodicUpdateWorker>().build()
            val workManager = WorkManager.getInstance(app)
            workManager.enqueue(request)
            // Polls for up to 20 s, idling the main looper each round so anything the worker posts
            // to it runs, and sleeping 50 ms between checks.
            val deadline = System.currentTimeMillis() + 20_000
            while (!workManager.getWorkInfoById(request.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
            // The worker succeeded yet posted nothing, since reply notifications are off.
            assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        } finally {
            // Runs even when an assertion fails, so alice and the server do not leak into other
            // tests.
            koin.get<AccountRepository>().deleteAccount(alice.accountIdWIN)
            FediverseServer.stop()
        }
    }

    @Test
    fun theReplyTickerTypeIsMirroredIntoTheNotificationFile() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val ticker = activity.open(R.string.config_notification_category)
            .findPreference<ListPreference>("ReplyNotificationTickerType")!!
        // The listener must accept "name"; setting value then stores it.
        assertTrue(ticker.callChangeListener("name"))
        ticker.value = "name"

        // the notification delegates read the ticker type from the "notification" file
        val notificationFile = app.getSharedPreferences("notification", Context.MODE_PRIVATE)
        // Choosing the ticker type copies it into the "notification" file under the same key.
        assertEquals("name", notificationFile.getString("ReplyNotificationTickerType", null))
        // The summary shows entries[0], the label listed for "name".
        assertEquals(ticker.entries[0], ticker.summary)
    }

    @Test
    fun theMessageAndMoviePlayerPagesChangeWhatTheAppReads() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // Loads the stored settings so the values taken as the starting state are current.
        TPConfig(MyLogger("[test]")).load()
        val fromBottomBefore = TPConfig.showNewMessageFromBottom.value
        val repeatingBefore = TPConfig.isMoviePlayerRepeating

        activity.open(R.string.config_message_settings_category)
            .findPreference<CheckBoxPreference>(TPConfig.showNewMessageFromBottom.prefKey)!!.performClick()
        // Navigating up returns to the main list, which open needs; the idle lets the pop finish.
        activity.onSupportNavigateUp()
        ShadowLooper.idleMainLooper()
        activity.open(R.string.config_movie_player_settings_category)
            .findPreference<CheckBoxPreference>("MoviePlayerRepeating")!!.performClick()

        // Reloading reads both flipped switches back from storage.
        TPConfig(MyLogger("[test]")).load()
        assertEquals(!fromBottomBefore, TPConfig.showNewMessageFromBottom.value)
        // the movie player loops the movie as this says
        assertEquals(!repeatingBefore, TPConfig.isMoviePlayerRepeating)
    }
}
