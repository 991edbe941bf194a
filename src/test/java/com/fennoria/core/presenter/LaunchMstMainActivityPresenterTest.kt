/*
 * Checks that the follower and follow screens for a Mastodon user both open the main activity with
 * the follow deck, and differ only by the initial tab. An ActivityProvider built from a dynamic
 * proxy answers createMainActivityIntent with an Intent that carries the requested deck name, and
 * Koin hands it to the presenter. The presenter launches through a RecordingLauncher, so the test
 * reads the extras of each launched Intent instead of starting an activity.
 */
package com.fennoria.core.presenter

import android.app.Application
import org.robolectric.annotation.Config
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.shared_api.ActivityProvider
import jp.quasatro.util.MyLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LaunchMstMainActivityPresenterTest {

    /**
     * Keeps every Intent passed to launch, in call order, so assertions can read the extras the
     * presenter added; unregister does nothing.
     */
    private class RecordingLauncher : ActivityResultLauncher<Intent>() {
        val launched = mutableListOf<Intent>()
        override val contract: ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
        override fun launch(input: Intent, options: ActivityOptionsCompat?) {
            launched += input
        }
        override fun unregister() {}
    }

    @After
    fun tearDown() {
        // Koin's global context must be stopped here, or the next test's startKoin fails because a
        // context is already running.
        stopKoin()
    }

    @Test
    fun followAndFollowerOpenTheFollowDeckOnTheirTab() {
        // the deck's intent as the main activity gets it: only createMainActivityIntent is used
        val activityProvider = Proxy.newProxyInstance(
            ActivityProvider::class.java.classLoader, arrayOf(ActivityProvider::class.java)
        ) { _, method, args ->
            check(method.name == "createMainActivityIntent")
            // Any other ActivityProvider call fails the check above, so the test also shows the
            // presenter uses only this method; args[1] is the deck type.
            Intent().putExtra("DECK", (args[1] as DeckType).name)
        } as ActivityProvider
        startKoin { modules(module { single { activityProvider } }) }

        val launcher = RecordingLauncher()
        // Only the first launcher's records are checked; the second launcher is never read by this
        // test.
        val presenter = LaunchMstMainActivityPresenter(
            ApplicationProvider.getApplicationContext<Context>(),
            AccountIdWIN.of("1", "mastodon.example"), MyLogger(""), launcher, RecordingLauncher()
        )
        val user = ScreenNameWIN.of("bob", "mastodon.example")
        presenter.showFollower("2", user)
        presenter.showFollow("2", user)

        // Both calls give the same deck, so only INITIAL_TAB tells them apart, in call order.
        assertEquals(listOf("MST_FOLLOW_FOLLOWER", "MST_FOLLOW_FOLLOWER"), launcher.launched.map { it.getStringExtra("DECK") })
        assertEquals(listOf("FOLLOWER", "FOLLOW"), launcher.launched.map { it.getStringExtra("INITIAL_TAB") })
        // The screen name extra holds the bare name, without the host given to ScreenNameWIN.of.
        assertEquals("bob", launcher.launched[0].getStringExtra("USER_SCREEN_NAME"))
    }
}
