/*
 * Shows the subscription guide on a bare host activity and checks the unpaid state around it.
 * HostActivity adds CurrentFragment at once. The test takes the BillingDelegate and the
 * SubscriptionGuideDelegate from the Koin container that the App started. It prepares the billing
 * client first, asks for the guide with that same delegate and the fragment, then pumps the main
 * looper until the guide's dialog fragment appears among the fragment's children.
 */
package com.fennoria.billing_repository_impl

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.shared_api.AppBaseInterface
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.SubscriptionGuideDelegate
import jp.quasatro.util.MyLogger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The free edition's subscription guide as the app binds it (App's Koin container, the billing
 * stand-in that answers unpaid).
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionGuideTest {

    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate because Android applies a theme only to views
            // created after it is set.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            // commitNow makes the fragment findable by the tag "current" as soon as setup()
            // returns; a plain commit would leave it pending on the looper.
            supportFragmentManager.beginTransaction().add(android.R.id.content, CurrentFragment(), "current").commitNow()
        }
    }

    /** The screen's current fragment (the guide is registered on its view's lifecycle). */
    class CurrentFragment : Fragment() {
        /**
         * Returns a real view so the fragment has a view lifecycle for the guide to register on.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)
    }

    @Test
    fun theFreeEditionShowsTheGuideAndStaysUnpaid() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("current")!!
        val koin = GlobalContext.get()
        val billingDelegate = koin.get<BillingDelegate>()
        // The assertions below check the free edition's unpaid, ad-showing state.
        assertTrue((activity.application as AppBaseInterface).isFreeEdition)

        billingDelegate.prepareBillingClient(activity) {}
        koin.get<SubscriptionGuideDelegate>().showSubscriptionGuide(activity, billingDelegate, fragment, MyLogger("[test]")) {}
        // The guide can appear only after posted work runs. The loop idles the main looper and
        // looks again, failing after 10 seconds of wall time.
        val end = System.currentTimeMillis() + 10_000
        var guide: DialogFragment? = null
        while (guide == null) {
            shadowOf(Looper.getMainLooper()).idle()
            // The guide is looked up in the given fragment's child fragment manager, with its
            // class name as the tag.
            guide = fragment.childFragmentManager.findFragmentByTag("SubscriptionGuideBottomSheetDialogFragment") as DialogFragment?
            check(System.currentTimeMillis() < end) { "no guide shown" }
        }

        assertTrue(guide.dialog!!.isShowing)
        // Showing the guide does not subscribe anyone: the monthly pack stays false and ads stay
        // enabled.
        assertFalse(billingDelegate.subscribedMonthlyPack)
        assertTrue(koin.get<BillingRepository>().isEnableAd(null))
    }
}
