/*
 * Dagger members injector that fills ten fields of an already constructed FennoRiaInterface from
 * javax.inject Providers. create, or the constructor, stores one Provider per dependency.
 * injectMembers then calls get() on each Provider in a fixed order, from activityProvider to
 * mainUseCaseProvider, and passes the result to the matching static inject method. Each static
 * method writes a single field and needs no injector instance.
 */
package com.fennoria.core;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.FragmentProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ten fields on an existing FennoRiaInterface, one from each source passed to the
 * constructor.
 */
public final class FennoRiaInterface_MembersInjector implements MembersInjector<FennoRiaInterface> {
  /**
   * Each Provider is read on every injectMembers call and nothing is cached here, so whether
   * repeated calls return the same object depends on the Provider passed in.
   */
  public final Provider<ActivityProvider> activityProvider;

  public final Provider<FragmentProvider> fragmentProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<DatabaseRepository> databaseRepositoryProvider;

  public final Provider<TabRepository> tabRepositoryProvider;

  public final Provider<RawDataRepository> rawDataRepositoryProvider;

  public final Provider<UserInfoRepository> userInfoRepositoryProvider;

  public final Provider<IconProvider> iconProvider;

  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  /**
   * Parameters are stored as given, with no null checks. A null Provider fails only when
   * injectMembers calls get on it.
   */
  public FennoRiaInterface_MembersInjector(
      Provider<ActivityProvider> activityProvider,
      Provider<FragmentProvider> fragmentProvider,
      Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<TabRepository> tabRepositoryProvider,
      Provider<RawDataRepository> rawDataRepositoryProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider,
      Provider<IconProvider> iconProvider,
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.activityProvider = activityProvider;
    this.fragmentProvider = fragmentProvider;
    this.accountProvider = accountProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.databaseRepositoryProvider = databaseRepositoryProvider;
    this.tabRepositoryProvider = tabRepositoryProvider;
    this.rawDataRepositoryProvider = rawDataRepositoryProvider;
    this.userInfoRepositoryProvider = userInfoRepositoryProvider;
    this.iconProvider = iconProvider;
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  /**
   * Does the same as the constructor but returns the MembersInjector interface type.
   */
  public static MembersInjector<FennoRiaInterface> create(
      Provider<ActivityProvider> activityProvider,
      Provider<FragmentProvider> fragmentProvider,
      Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<TabRepository> tabRepositoryProvider,
      Provider<RawDataRepository> rawDataRepositoryProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider,
      Provider<IconProvider> iconProvider,
      Provider<MainUseCaseProvider> mainUseCaseProvider) {
    // Builds a new injector on each call, so no instance is shared between callers.
    return new FennoRiaInterface_MembersInjector(
        activityProvider,
        fragmentProvider,
        accountProvider,
        accountRepositoryProvider,
        databaseRepositoryProvider,
        tabRepositoryProvider,
        rawDataRepositoryProvider,
        userInfoRepositoryProvider,
        iconProvider,
        mainUseCaseProvider);
  }

  @Override
  public void injectMembers(FennoRiaInterface instance) {
    // Fields are assigned one at a time in this order. If a get() throws, the fields already set
    // keep their new values and the rest stay as they were.
    injectActivityProvider(instance, activityProvider.get());
    injectFragmentProvider(instance, fragmentProvider.get());
    injectAccountProvider(instance, accountProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectDatabaseRepository(instance, databaseRepositoryProvider.get());
    injectTabRepository(instance, tabRepositoryProvider.get());
    injectRawDataRepository(instance, rawDataRepositoryProvider.get());
    injectUserInfoRepository(instance, userInfoRepositoryProvider.get());
    injectIconProvider(instance, iconProvider.get());
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  public static void injectActivityProvider(
      FennoRiaInterface instance, ActivityProvider activityProvider) {
    // Writes the field directly, so the target field must be accessible from package
    // com.fennoria.core.
    instance.activityProvider = activityProvider;
  }

  public static void injectFragmentProvider(
      FennoRiaInterface instance, FragmentProvider fragmentProvider) {
    instance.fragmentProvider = fragmentProvider;
  }

  public static void injectAccountProvider(
      FennoRiaInterface instance, AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  public static void injectAccountRepository(
      FennoRiaInterface instance, AccountRepository accountRepository) {
    // Here the Provider field accountRepositoryProvider supplies the instance field
    // accountRepository. Elsewhere the two names match.
    instance.accountRepository = accountRepository;
  }

  public static void injectDatabaseRepository(
      FennoRiaInterface instance, DatabaseRepository databaseRepository) {
    instance.databaseRepository = databaseRepository;
  }

  public static void injectTabRepository(
      FennoRiaInterface instance, TabRepository tabRepository) {
    instance.tabRepository = tabRepository;
  }

  public static void injectRawDataRepository(
      FennoRiaInterface instance, RawDataRepository rawDataRepository) {
    instance.rawDataRepository = rawDataRepository;
  }

  public static void injectUserInfoRepository(
      FennoRiaInterface instance, UserInfoRepository userInfoRepository) {
    instance.userInfoRepository = userInfoRepository;
  }

  public static void injectIconProvider(
      FennoRiaInterface instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }

  public static void injectMainUseCaseProvider(
      FennoRiaInterface instance, MainUseCaseProvider mainUseCaseProvider) {
    // This is the last field that injectMembers sets, after iconProvider.
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
