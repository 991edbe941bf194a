/*
 * Injects three dependencies into an existing AutoCacheDeleteTask under Dagger's MembersInjector
 * contract. A Provider for each is stored at construction, and injectMembers resolves them in a
 * fixed order and passes each value to a static setter that assigns the task's field.
 */
package com.fennoria.main_usecase_impl.usecase;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.db_api.TabRepository;
import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AutoCacheDeleteTask_MembersInjector implements MembersInjector<AutoCacheDeleteTask> {
  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public final Provider<TabRepository> tabRepositoryProvider;

  public final Provider<AccountProvider> accountProvider;

  /**
   * Providers are kept without null checks, so a missing one surfaces only as a failure inside
   * injectMembers.
   */
  public AutoCacheDeleteTask_MembersInjector(
      Provider<MainUseCaseProvider> mainUseCaseProvider,
      Provider<TabRepository> tabRepositoryProvider,
      Provider<AccountProvider> accountProvider) {
    this.mainUseCaseProvider = mainUseCaseProvider;
    this.tabRepositoryProvider = tabRepositoryProvider;
    this.accountProvider = accountProvider;
  }

  public static MembersInjector<AutoCacheDeleteTask> create(
      Provider<MainUseCaseProvider> mainUseCaseProvider,
      Provider<TabRepository> tabRepositoryProvider,
      Provider<AccountProvider> accountProvider) {
    return new AutoCacheDeleteTask_MembersInjector(mainUseCaseProvider, tabRepositoryProvider, accountProvider);
  }

  @Override
  public void injectMembers(AutoCacheDeleteTask instance) {
    // Assignment runs in order mainUseCaseProvider, tabRepository, accountProvider; if
    // tabRepositoryProvider.get throws, only mainUseCaseProvider has been set and accountProvider
    // keeps its old value.
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
    injectTabRepository(instance, tabRepositoryProvider.get());
    injectAccountProvider(instance, accountProvider.get());
  }

  public static void injectMainUseCaseProvider(AutoCacheDeleteTask instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }

  /**
   * The injector field is tabRepositoryProvider but the target field is tabRepository, because
   * this setter receives the resolved repository rather than its Provider.
   */
  public static void injectTabRepository(AutoCacheDeleteTask instance,
      TabRepository tabRepository) {
    instance.tabRepository = tabRepository;
  }

  /**
   * Like the other setters, a plain public static assignment usable without an injector.
   */
  public static void injectAccountProvider(AutoCacheDeleteTask instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }
}
