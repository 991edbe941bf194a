/*
 * Runs the periodic update through the app's own wiring under Robolectric. Koin supplies the
 * account repository and provider, WorkManager is initialized in setUp, and a local
 * FediverseServer serves alice's Mastodon account. One test sends the boot broadcast to
 * StartupReceiver and counts the enqueued unique work before and after turning on the
 * UseIntervalNotification preference. The other posts a mention of alice as bob, runs
 * PeriodicUpdateWorker once and expects exactly one notification containing the post's text.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.main.StartupReceiver
import fediverse.server.FediverseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The periodic update as the app runs it (App's Koin and Dagger graphs, WorkManager), against the
 * fediverse stand-in account: the boot receiver schedules the worker.
 */
@RunWith(RobolectricTestRunner::class)
class PeriodicUpdateTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var alice: TPAccount
    private lateinit var base: String

    @Before
    fun setUp() {
        com.fennoria.db_impl.openFreshDatabases()
        // The base URL is kept with its scheme for the raw HTTP post; the account gets the bare
        // host.
        base = FediverseServer.start(0)
        val host = base.removePrefix("http://")
        alice = TPAccount.of("1", "alice", host, ServiceType.Mastodon).copy(token = "token-alice")
        val koin = GlobalContext.get()
        koin.get<AccountRepository>().addNewAccount(alice)
        // alice is also saved as the current account, in addition to being added to the
        // repository.
        koin.get<AccountProvider>().saveCurrentAccountToSharedPreferences(alice)
        // Initialized with the default configuration before any test calls
        // WorkManager.getInstance.
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun tearDown() {
        // WorkManager keeps its instance in a static; the next test's application gets its own
        WorkManagerImpl.setDelegate(null)
        GlobalContext.get().get<AccountRepository>().deleteAccount(alice.accountIdWIN)
        FediverseServer.stop()
    }

    /**
     * Only infos in the ENQUEUED state count, under the unique name PeriodicJobUseCase uses.
     */
    private fun scheduled(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(PeriodicJobUseCase.WORK_NAME).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }

    private fun boot() {
        // onReceive is called directly with the boot action instead of sending a system broadcast.
        StartupReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun theStartupReceiverSchedulesTheWorkerOnlyWithThePeriodicUpdateOn() {
        boot()
        // With the preference not yet set, boot enqueues nothing.
        assertTrue(scheduled().isEmpty())

        // commit writes synchronously, so the next boot reads the new value.
        PrefUtil.sharedPreferences.edit().putBoolean("UseIntervalNotification", true).commit()
        boot()
        // Exactly one enqueued entry under the unique work name.
        assertEquals(1, scheduled().size)
    }

    @Test
    fun theWorkerPostsANotificationForANewMention() {
        // Posts as bob through the statuses endpoint. The form body "%40alice+hello" decodes to
        // "@alice hello", a mention of alice.
        val post = URL("$base/api/v1/statuses").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Authorization", "Bearer token-bob")
        post.outputStream.use { it.write("status=%40alice+hello".toByteArray()) }
        assertEquals(200, post.responseCode)

        // A one-time request runs the worker once now, without waiting for a periodic schedule.
        val request = OneTimeWorkRequestBuilder<PeriodicUpdateWorker>().build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds, idling the main looper so that work posted to it can run.
        while (!workManager.getWorkInfoById(request.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)

        // All notifications posted through the NotificationManager during the worker's run are
        // read from its shadow.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertTrue(posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("hello"))
    }
}
