package com.fennoria

import androidx.test.core.app.ApplicationProvider
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.common.AppInjector
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.MainActivityViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * The application starts both graphs: the modules reach the Koin bindings through the
     * application context, and inject(obj, class) fills an object's fields from the Dagger
     * component (its own AccountProvider, not Koin's).
     */
    @Test
    fun startsKoinAndTheDaggerComponent() {
        val koinAccountProvider = app.asAuthInstanceProvider().accountProvider
        assertTrue(koinAccountProvider is AccountProviderImpl)

        val viewModel = object : MainActivityViewModel(app) {}
        assertSame(koinAccountProvider, viewModel.accountProvider)

        AppInjector.inject(viewModel, app, MainActivityViewModel::class.java)
        assertSame(app.appComponent.accountProvider(), viewModel.accountProvider)
        assertNotSame(koinAccountProvider, viewModel.accountProvider)
    }

    /**
     * Ads are shown until the subscribed flag is in the preferences, and again once it is cleared.
     */
    @Test
    fun adsFollowTheSubscribedFlag() {
        val billingRepository = GlobalContext.get().get<BillingRepository>()
        assertTrue(billingRepository.isEnableAd())

        PrefUtil.getSharedPreferences().edit().putBoolean("Subscribed", true).commit()
        assertTrue(billingRepository.isSubscribed())
        assertFalse(billingRepository.isEnableAd())

        billingRepository.saveSubscribedFlagToPreferences(null)
        assertTrue(billingRepository.isEnableAd())
    }
}
