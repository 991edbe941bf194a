/*
 * Copies six dependencies into a PagerFragmentImpl. Each field holds an `a` wrapper for one
 * dependency type. injectMembers calls get on each wrapper and hands the result to the matching
 * static inject method, which assigns the fragment field. The static methods are public and
 * shared: TimelineFragment_MembersInjector calls all six with a TimelineFragment, so
 * TimelineFragment has to be assignable to PagerFragmentImpl.
 */
package com.fennoria.timeline_fragment_impl;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;

import g.b;

import j.a.a;

public final class PagerFragmentImpl_MembersInjector implements b<PagerFragmentImpl> {
  public final a<SharedUtilProvider> sharedUtilProvider;

  public final a<ActivityProvider> activityProvider;

  public final a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;

  public final a<AccountRepository> accountRepositoryProvider;

  public final a<AccountProvider> accountProvider;

  public final a<IconProvider> iconProvider;

  /**
   * Keeps the six wrappers exactly as given and calls nothing on them here.
   */
  public PagerFragmentImpl_MembersInjector(a<SharedUtilProvider> sharedUtilProvider,
      a<ActivityProvider> activityProvider,
      a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      a<AccountRepository> accountRepositoryProvider,
      a<AccountProvider> accountProvider, a<IconProvider> iconProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.activityProvider = activityProvider;
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.accountProvider = accountProvider;
    this.iconProvider = iconProvider;
  }

  /**
   * Static factory equal to the constructor, taking the same six wrappers in the same order.
   */
  public static b<PagerFragmentImpl> create(
      a<SharedUtilProvider> sharedUtilProvider, a<ActivityProvider> activityProvider,
      a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      a<AccountRepository> accountRepositoryProvider,
      a<AccountProvider> accountProvider, a<IconProvider> iconProvider) {
    return new PagerFragmentImpl_MembersInjector(sharedUtilProvider, activityProvider, firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider);
  }

  @Override
  public void injectMembers(PagerFragmentImpl instance) {
    // Fields are filled in order: shared util, activity, analytics, account repository, account,
    // icon. Each value is fetched just before its own assignment, so an exception from one get
    // leaves the later fields untouched.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectActivityProvider(instance, activityProvider.get());
    injectFirebaseAnalytics(instance, firebaseAnalyticsProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectAccountProvider(instance, accountProvider.get());
    injectIconProvider(instance, iconProvider.get());
  }

  public static void injectSharedUtilProvider(PagerFragmentImpl instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectActivityProvider(PagerFragmentImpl instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }

  /**
   * The names differ here: the wrapper field is firebaseAnalyticsProvider, but the fragment field
   * written is firebaseAnalytics.
   */
  public static void injectFirebaseAnalytics(PagerFragmentImpl instance,
      FirebaseAnalyticsCompat firebaseAnalytics) {
    instance.firebaseAnalytics = firebaseAnalytics;
  }

  public static void injectAccountRepository(PagerFragmentImpl instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectAccountProvider(PagerFragmentImpl instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  /**
   * This is a plain assignment like the other setters. TimelineFragment_MembersInjector relies on
   * these six setters to fill the same fields on its fragment.
   */
  public static void injectIconProvider(PagerFragmentImpl instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }
}
