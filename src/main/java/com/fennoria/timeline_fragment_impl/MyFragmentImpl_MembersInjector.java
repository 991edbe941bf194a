/*
 * Fills six fields of a MyFragmentImpl from six Provider objects that are held from construction
 * on. injectMembers calls get() on each provider in a fixed order: shared utilities, activity,
 * analytics, account repository, account provider, then icons. It passes each result to the
 * matching static inject method. Each static method is a plain field assignment, so it can also be
 * called on its own to set a single dependency. create is a static factory that only forwards its
 * arguments to the constructor.
 */
package com.fennoria.timeline_fragment_impl;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;

import g.MembersInjector;

import j.a.Provider;

@SuppressWarnings("KotlinInternalInJava")
public final class MyFragmentImpl_MembersInjector implements MembersInjector<MyFragmentImpl> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<IconProvider> iconProvider;

  public MyFragmentImpl_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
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

  public static MembersInjector<MyFragmentImpl> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    return new MyFragmentImpl_MembersInjector(sharedUtilProvider, activityProvider, firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider);
  }

  /**
   * Every call asks all six providers again, so injecting two fragments calls each get() twice. If
   * an earlier get() throws, the fields after it are left unset.
   */
  @Override
  public void injectMembers(MyFragmentImpl instance) {
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectActivityProvider(instance, activityProvider.get());
    injectFirebaseAnalytics(instance, firebaseAnalyticsProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectAccountProvider(instance, accountProvider.get());
    injectIconProvider(instance, iconProvider.get());
  }

  /**
   * Assigns the field directly, so each injected field on MyFragmentImpl must be reachable from
   * this package.
   */
  public static void injectSharedUtilProvider(MyFragmentImpl instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectActivityProvider(MyFragmentImpl instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }

  /**
   * The field here is named firebaseAnalyticsProvider, but the value is stored in the fragment's
   * firebaseAnalytics field.
   */
  public static void injectFirebaseAnalytics(MyFragmentImpl instance,
      FirebaseAnalyticsCompat firebaseAnalytics) {
    instance.firebaseAnalytics = firebaseAnalytics;
  }

  public static void injectAccountRepository(MyFragmentImpl instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectAccountProvider(MyFragmentImpl instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  public static void injectIconProvider(MyFragmentImpl instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }
}
