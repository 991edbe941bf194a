/*
 * Gives a TweetPostIntentService its user-info repository and account provider through Dagger's
 * MembersInjector contract. create() stores the two Providers, and injectMembers later pulls a
 * value from each and assigns it to the service through the two static helpers.
 */
package com.fennoria.compose;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.db_api.UserInfoRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TweetPostIntentService_MembersInjector implements MembersInjector<TweetPostIntentService> {
  public final Provider<UserInfoRepository> userInfoRepositoryProvider;

  public final Provider<AccountProvider> accountProvider;

  public TweetPostIntentService_MembersInjector(
      Provider<UserInfoRepository> userInfoRepositoryProvider,
      Provider<AccountProvider> accountProvider) {
    this.userInfoRepositoryProvider = userInfoRepositoryProvider;
    this.accountProvider = accountProvider;
  }

  public static MembersInjector<TweetPostIntentService> create(
      Provider<UserInfoRepository> userInfoRepositoryProvider,
      Provider<AccountProvider> accountProvider) {
    return new TweetPostIntentService_MembersInjector(userInfoRepositoryProvider, accountProvider);
  }

  /**
   * Must run before the service uses either field, and each call gets fresh values from the
   * Providers.
   */
  @Override
  public void injectMembers(TweetPostIntentService instance) {
    injectUserInfoRepository(instance, userInfoRepositoryProvider.get());
    injectAccountProvider(instance, accountProvider.get());
  }

  /**
   * Plain field assignment, callable on its own without an injector instance.
   */
  public static void injectUserInfoRepository(TweetPostIntentService instance,
      UserInfoRepository userInfoRepository) {
    instance.userInfoRepository = userInfoRepository;
  }

  public static void injectAccountProvider(TweetPostIntentService instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }
}
