package com.fennoria.config_impl

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.config_impl.ui.AdfreeSettingsFragment
import com.fennoria.config_impl.ui.ConfigActivity
import com.fennoria.config_impl.ui.ConfigActivityAdDelegateImpl
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.ConfigMode
import jp.quasatro.util.TkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The ad-free page as the after-post banner's link opens it (the settings screen with ConfigMode
 * 4, the ActivityProvider's intent): its ad-free pack goes through the settings' ad delegate to
 * the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class AdfreeSettingsTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        TkConfig.debugMode = false
    }

    @Test
    fun configMode4OpensTheAdfreePageWhosePackStaysUnpaid() {
        val intent = GlobalContext.get().get<ActivityProvider>().createConfigActivityIntent(app, ConfigMode.AD)
        val activity = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        val page = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as AdfreeSettingsFragment
        assertEquals(app.getString(R.string.config_adfree_category), activity.findViewById<TextView>(R.id.alternativeTitle)!!.text)
        val delegate = activity.adDelegate as ConfigActivityAdDelegateImpl
        // the page's billing client is connected to the stand-in, which holds no purchase
        assertTrue(delegate.isBillingClientConnected)

        // the purchase is offered in debug mode only (the pack is closed for sale)
        TkConfig.debugMode = true
        val screen = page.preferenceScreen
        (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .first { it.title == app.getString(R.string.config_adfree_pack_title) }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertFalse(delegate.subscribedMonthlyPack)
        assertFalse(GlobalContext.get().get<BillingRepository>().isSubscribed())
    }
}
