/*
 * Fills four fields of a LoginActivity from Providers captured at construction: the analytics
 * wrapper, the account repository, the activity provider and the shared utility provider.
 * injectMembers calls get() once on each Provider and passes the value to a matching static
 * setter, which assigns the activity field directly. Each setter can also be called on its own
 * with a value obtained elsewhere.
 */
package com.fennoria.login.ui;

import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsCompatProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<SharedUtilProvider> sharedUtilProvider;

  /**
   * Only stores the Providers; none of them is resolved until injectMembers runs.
   */
  public LoginActivity_MembersInjector(
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsCompatProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<SharedUtilProvider> sharedUtilProvider) {
    this.firebaseAnalyticsCompatProvider = firebaseAnalyticsCompatProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.activityProvider = activityProvider;
    this.sharedUtilProvider = sharedUtilProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<FirebaseAnalyticsCompat> firebaseAnalyticsCompatProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<ActivityProvider> activityProvider,
      Provider<SharedUtilProvider> sharedUtilProvider) {
    return new LoginActivity_MembersInjector(firebaseAnalyticsCompatProvider, accountRepositoryProvider, activityProvider, sharedUtilProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    // Values are fetched and assigned in this fixed order. If one Provider's get() throws, the
    // fields set before it stay set and the later ones stay untouched.
    injectFirebaseAnalyticsCompat(instance, firebaseAnalyticsCompatProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectActivityProvider(instance, activityProvider.get());
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
  }

  public static void injectFirebaseAnalyticsCompat(LoginActivity instance,
      FirebaseAnalyticsCompat firebaseAnalyticsCompat) {
    instance.firebaseAnalyticsCompat = firebaseAnalyticsCompat;
  }

  public static void injectAccountRepository(LoginActivity instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectActivityProvider(LoginActivity instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }

  public static void injectSharedUtilProvider(LoginActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }
}
