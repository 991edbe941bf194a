/*
 * Registers the free-flavor implementations of the billing, ad, campaign, subscription-guide,
 * analytics and flavor-constant interfaces with Koin, so code that resolves those interfaces
 * receives these classes.
 */
package com.fennoria.di

import com.fennoria.CampaignPresenterFreeImpl
// Comes with ads (Firebase): import com.fennoria.FirebaseAnalyticsInstanceProviderFreeImpl
import com.fennoria.FlavorConstantsFreeImpl
import com.fennoria.SubscriptionGuideDelegateFreeImpl
import com.fennoria.FennoRiaAdDelegateFreeImpl
// Comes with ads: import com.fennoria.ads.InterstitialAdDelegateImpl
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.billing_repository_impl.BillingDelegateImpl
import com.fennoria.billing_repository_impl.BillingRepositoryImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.config_api.CampaignPresenter
import com.fennoria.hls_video_downloader.HlsVideoDownloaderProviderImpl
// Comes with ads (Firebase): import com.fennoria.main.FirebaseAnalyticsInstanceProvider
import com.fennoria.main.FennoRiaAdDelegate
// Comes with main (no file holds them yet): import com.fennoria.main.TwitterKitCompat
// Comes with main (no file holds them yet): import com.fennoria.main.TwitterKitCompatDefaultImpl
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.HlsVideoDownloaderProvider
// Comes with ads: import com.fennoria.shared_api.InterstitialAdDelegate
import com.fennoria.shared_api.SubscriptionGuideDelegate
import org.koin.dsl.module

object KoinFreeModule {
    val module = module {
        // single keeps one BillingRepositoryImpl per Koin container. Its constructor argument is
        // resolved from the same container by get(), so that type must be registered there, or
        // resolving BillingRepository fails.
        single<BillingRepository> { BillingRepositoryImpl(get()) }
        // factory builds a new BillingDelegateImpl on every lookup, each with the same fixed
        // string argument.
        factory<BillingDelegate> { BillingDelegateImpl("monthly") }
        single<HlsVideoDownloaderProvider> { HlsVideoDownloaderProviderImpl() }
        factory<CampaignPresenter> { CampaignPresenterFreeImpl() }
        single<SubscriptionGuideDelegate> { SubscriptionGuideDelegateFreeImpl() }
        // The ad delegates are factories, so each lookup gets its own instance and none share
        // state.
        factory<FennoRiaAdDelegate> { FennoRiaAdDelegateFreeImpl() }
        // Comes with ads:
        // factory<InterstitialAdDelegate> { InterstitialAdDelegateImpl() }
        // Comes with main (no file holds them yet):
        // single<TwitterKitCompat> { TwitterKitCompatDefaultImpl() }
        single<FlavorConstants> { FlavorConstantsFreeImpl() }
        // Comes with ads (Firebase):
        // single<FirebaseAnalyticsInstanceProvider> { FirebaseAnalyticsInstanceProviderFreeImpl() }

        // Created on first lookup. This builds its own FirebaseAnalyticsInstanceProviderFreeImpl
        // instead of resolving the registered provider single, so the two are separate objects.
        // getInstance's argument is resolved from the container, and the as cast throws
        // ClassCastException if the returned instance is not a FirebaseAnalyticsCompat.
        // The analytics service isn't served: the base class records nothing.
        single<FirebaseAnalyticsCompat> { FirebaseAnalyticsCompat() }
        // Comes with ads (Firebase):
        // single<FirebaseAnalyticsCompat> {
        //     val provider = FirebaseAnalyticsInstanceProviderFreeImpl()
        //     provider.getInstance(get()) as FirebaseAnalyticsCompat
        // }
    }
}
