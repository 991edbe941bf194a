/*
 * Fills the five dependency fields of a TabEditActivity from the Provider objects it holds. The
 * constructor or create stores one Provider per dependency, and nothing is fetched at that point.
 * injectMembers then calls get on each provider and passes the value to the matching static inject
 * method, which writes the activity field directly. The static methods are public, so a caller can
 * also set one field alone; each is a plain assignment, so calling one again overwrites the
 * earlier value.
 */
package com.fennoria.tab_edit;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabEditActivity_MembersInjector implements MembersInjector<TabEditActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<IconProvider> iconProvider;

  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  /**
   * Only stores the providers and calls none of them, so building the injector fetches no
   * dependency.
   */
  public TabEditActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<IconProvider> iconProvider,
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.accountProvider = accountProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.iconProvider = iconProvider;
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  /**
   * Same as the constructor, with the five providers in the same order.
   */
  public static MembersInjector<TabEditActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<IconProvider> iconProvider,
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    return new TabEditActivity_MembersInjector(sharedUtilProvider, accountProvider, accountRepositoryProvider, iconProvider, mainUseCaseProvider);
  }

  @Override
  public void injectMembers(TabEditActivity instance) {
    // Each get runs just before its own assignment, in this fixed order, so if a provider throws,
    // the fields after it stay unset.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectAccountProvider(instance, accountProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectIconProvider(instance, iconProvider.get());
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  public static void injectSharedUtilProvider(TabEditActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    // The value is assigned with no check, so a null argument leaves the field null.
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectAccountProvider(TabEditActivity instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  public static void injectAccountRepository(TabEditActivity instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectIconProvider(TabEditActivity instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }

  public static void injectMainUseCaseProvider(TabEditActivity instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
