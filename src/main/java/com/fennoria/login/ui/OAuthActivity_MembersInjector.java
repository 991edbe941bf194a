/*
 * Gives an OAuthActivity its analytics wrapper, activity provider and account repository. The
 * factory or constructor keeps three Providers, and injectMembers asks each one for a value once.
 * Each value goes to a static setter that writes the matching activity field directly.
 */
package com.fennoria.login.ui;

import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.shared_api.ActivityProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OAuthActivity_MembersInjector implements MembersInjector<OAuthActivity> {
  public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsCompatProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  /**
   * Argument order here is analytics, activity provider, account repository, which differs from
   * the login injector. The three types are distinct, so a mixed-up order would not compile.
   */
  public OAuthActivity_MembersInjector(
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsCompatProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<AccountRepository> accountRepositoryProvider) {
    this.firebaseAnalyticsCompatProvider = firebaseAnalyticsCompatProvider;
    this.activityProvider = activityProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
  }

  public static MembersInjector<OAuthActivity> create(
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsCompatProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<AccountRepository> accountRepositoryProvider) {
    return new OAuthActivity_MembersInjector(firebaseAnalyticsCompatProvider, activityProvider, accountRepositoryProvider);
  }

  @Override
  public void injectMembers(OAuthActivity instance) {
    // Each get() runs once per injectMembers call. If one throws part way through, the earlier
    // fields are already assigned and the later ones stay unset.
    injectFirebaseAnalyticsCompat(instance, firebaseAnalyticsCompatProvider.get());
    injectActivityProvider(instance, activityProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
  }

  /**
   * Can be called alone to set this one field without touching the other two.
   */
  public static void injectFirebaseAnalyticsCompat(OAuthActivity instance,
      FirebaseAnalyticsCompat firebaseAnalyticsCompat) {
    instance.firebaseAnalyticsCompat = firebaseAnalyticsCompat;
  }

  public static void injectActivityProvider(OAuthActivity instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }

  public static void injectAccountRepository(OAuthActivity instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }
}
