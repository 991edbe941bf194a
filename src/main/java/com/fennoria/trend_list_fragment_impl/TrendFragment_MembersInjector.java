/*
 * Dagger members injector for TrendFragment that holds six providers, one for each dependency the
 * pager fragment's injector sets. The providers are captured at construction and only resolved
 * when injectMembers runs. Each resolved value is then written through the static setters of
 * PagerFragmentImpl_MembersInjector, so this class has no setters of its own.
 */
package com.fennoria.trend_list_fragment_impl;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrendFragment_MembersInjector implements MembersInjector<TrendFragment> {
  /**
   * Held unresolved; nothing is fetched from these providers until an instance is injected.
   */
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<IconProvider> iconProvider;

  public TrendFragment_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.activityProvider = activityProvider;
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.accountProvider = accountProvider;
    this.iconProvider = iconProvider;
  }

  /**
   * Equivalent to the constructor, but the result is returned as the MembersInjector interface
   * type.
   */
  public static MembersInjector<TrendFragment> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    return new TrendFragment_MembersInjector(sharedUtilProvider, activityProvider, firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider);
  }

  @Override
  public void injectMembers(TrendFragment instance) {
    PagerFragmentImpl_MembersInjector.injectSharedUtilProvider(instance, sharedUtilProvider.get());
    PagerFragmentImpl_MembersInjector.injectActivityProvider(instance, activityProvider.get());
    PagerFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, firebaseAnalyticsProvider.get());
    PagerFragmentImpl_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
    PagerFragmentImpl_MembersInjector.injectAccountProvider(instance, accountProvider.get());
    PagerFragmentImpl_MembersInjector.injectIconProvider(instance, iconProvider.get());
  }
}
