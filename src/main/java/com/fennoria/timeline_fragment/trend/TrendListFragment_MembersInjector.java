package com.fennoria.timeline_fragment.trend;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.timeline_fragment.MyFragmentImpl_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * A Dagger members injector for TrendListFragment. It keeps providers for analytics, the account
 * repository, the account provider and the icon provider. It sets nothing itself and instead calls
 * MyFragmentImpl_MembersInjector's static inject methods for each value. So the fragment receives
 * exactly the four dependencies that the MyFragmentImpl injector assigns.
 */
public final class TrendListFragment_MembersInjector implements MembersInjector<TrendListFragment> {
  public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<IconProvider> iconProvider;

  /**
   * Only the providers are stored here, and none is resolved until injectMembers runs.
   */
  public TrendListFragment_MembersInjector(
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.accountProvider = accountProvider;
    this.iconProvider = iconProvider;
  }

  /**
   * A static factory that wraps the constructor with the same four providers in the same order.
   */
  public static MembersInjector<TrendListFragment> create(
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    return new TrendListFragment_MembersInjector(firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider);
  }

  @Override
  public void injectMembers(TrendListFragment instance) {
    // Each provider's get is called once per injection, in the order analytics, account
    // repository, account provider, then icon provider.
    MyFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, firebaseAnalyticsProvider.get());
    MyFragmentImpl_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
    MyFragmentImpl_MembersInjector.injectAccountProvider(instance, accountProvider.get());
    MyFragmentImpl_MembersInjector.injectIconProvider(instance, iconProvider.get());
  }
}
