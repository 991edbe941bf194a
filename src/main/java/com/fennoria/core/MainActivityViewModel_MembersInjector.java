/*
 * Dagger members injector for MainActivityViewModel with a single dependency. Each injectMembers
 * call asks the stored Provider<AccountProvider> for a value, and the static injectAccountProvider
 * writes it to the view model's accountProvider field. Calling injectMembers again replaces that
 * field with whatever the Provider returns at that time.
 */
package com.fennoria.core;

import com.fennoria.auth_api.AccountProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivityViewModel_MembersInjector implements MembersInjector<MainActivityViewModel> {
  public final Provider<AccountProvider> accountProvider;

  public MainActivityViewModel_MembersInjector(Provider<AccountProvider> accountProvider) {
    this.accountProvider = accountProvider;
  }

  public static MembersInjector<MainActivityViewModel> create(
      Provider<AccountProvider> accountProvider) {
    return new MainActivityViewModel_MembersInjector(accountProvider);
  }

  @Override
  public void injectMembers(MainActivityViewModel instance) {
    injectAccountProvider(instance, accountProvider.get());
  }

  public static void injectAccountProvider(
      MainActivityViewModel instance, AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }
}
