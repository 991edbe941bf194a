/*
 * Supplies an AutoLoadUnreadCountUseCase with its AccountProvider and TabRepository under Dagger's
 * MembersInjector contract. Both Providers are stored at construction, and injectMembers resolves
 * each in turn and hands the value to a static setter that writes the matching field.
 */
package com.fennoria.main_usecase_impl.usecase;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.db_api.TabRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AutoLoadUnreadCountUseCase_MembersInjector implements MembersInjector<AutoLoadUnreadCountUseCase> {
  public final Provider<AccountProvider> accountProvider;

  public final Provider<TabRepository> tabRepositoryProvider;

  /**
   * Parameter order is accountProvider then tabRepositoryProvider, the reverse of
   * AutoCacheDeleteTask's injector, so positional callers must follow this order.
   */
  public AutoLoadUnreadCountUseCase_MembersInjector(Provider<AccountProvider> accountProvider,
      Provider<TabRepository> tabRepositoryProvider) {
    this.accountProvider = accountProvider;
    this.tabRepositoryProvider = tabRepositoryProvider;
  }

  public static MembersInjector<AutoLoadUnreadCountUseCase> create(
      Provider<AccountProvider> accountProvider, Provider<TabRepository> tabRepositoryProvider) {
    return new AutoLoadUnreadCountUseCase_MembersInjector(accountProvider, tabRepositoryProvider);
  }

  @Override
  public void injectMembers(AutoLoadUnreadCountUseCase instance) {
    // accountProvider is set first, so if tabRepositoryProvider.get throws, the account field is
    // already assigned while tabRepository is not.
    injectAccountProvider(instance, accountProvider.get());
    injectTabRepository(instance, tabRepositoryProvider.get());
  }

  public static void injectAccountProvider(AutoLoadUnreadCountUseCase instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  /**
   * Stores the resolved repository directly, with no null check.
   */
  public static void injectTabRepository(AutoLoadUnreadCountUseCase instance,
      TabRepository tabRepository) {
    instance.tabRepository = tabRepository;
  }
}
