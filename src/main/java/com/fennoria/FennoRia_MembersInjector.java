/*
 * Fills a FennoRia with twelve collaborators, each drawn from its own javax.inject Provider. The
 * providers are captured once, by the constructor or by create(), and values are fetched only
 * inside injectMembers, with one get() per field on each call. Ten assignments use
 * FennoRiaInterface_MembersInjector's static helpers and the last two use the helpers below.
 * Callers can also use those two helpers on their own to set a single field.
 */
package com.fennoria;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.core.FennoRiaInterface_MembersInjector;
import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.periodic_job_api.PeriodicJobProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.FragmentProvider;
import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills twelve dependencies of a FennoRia. The first ten go through
 * FennoRiaInterface_MembersInjector's static helpers; the last two are fields of FennoRia itself.
 */
public final class FennoRia_MembersInjector implements MembersInjector<FennoRia> {
  /**
   * The twelve provider fields are final and set once by the constructor; they are listed in the
   * same order as the constructor and create() parameters, and injectMembers follows that order.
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

  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<PeriodicJobProvider> periodicJobProvider;

  /**
   * Each parameter has a distinct Provider type, so swapping two arguments fails to compile;
   * nothing checks for null here, so a null provider is only noticed when injectMembers calls
   * get() on it.
   */
  public FennoRia_MembersInjector(Provider<ActivityProvider> activityProvider,
      Provider<FragmentProvider> fragmentProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<TabRepository> tabRepositoryProvider,
      Provider<RawDataRepository> rawDataRepositoryProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider, Provider<IconProvider> iconProvider,
      Provider<MainUseCaseProvider> mainUseCaseProvider,
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<PeriodicJobProvider> periodicJobProvider) {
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
    this.sharedUtilProvider = sharedUtilProvider;
    this.periodicJobProvider = periodicJobProvider;
  }

  /**
   * Returns the injector typed as MembersInjector<FennoRia>, so callers depend on the interface;
   * it does nothing beyond calling the constructor.
   */
  public static MembersInjector<FennoRia> create(Provider<ActivityProvider> activityProvider,
      Provider<FragmentProvider> fragmentProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<TabRepository> tabRepositoryProvider,
      Provider<RawDataRepository> rawDataRepositoryProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider, Provider<IconProvider> iconProvider,
      Provider<MainUseCaseProvider> mainUseCaseProvider,
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<PeriodicJobProvider> periodicJobProvider) {
    return new FennoRia_MembersInjector(activityProvider, fragmentProvider, accountProvider, accountRepositoryProvider, databaseRepositoryProvider, tabRepositoryProvider, rawDataRepositoryProvider, userInfoRepositoryProvider, iconProvider, mainUseCaseProvider, sharedUtilProvider, periodicJobProvider);
  }

  @Override
  public void injectMembers(FennoRia instance) {
    // Assignments run top to bottom; if any get() throws, fields before it are already written and
    // fields after it stay unset, which leaves the instance partly filled.
    FennoRiaInterface_MembersInjector.injectActivityProvider(instance, activityProvider.get());
    FennoRiaInterface_MembersInjector.injectFragmentProvider(instance, fragmentProvider.get());
    FennoRiaInterface_MembersInjector.injectAccountProvider(instance, accountProvider.get());
    FennoRiaInterface_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectDatabaseRepository(instance, databaseRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectTabRepository(instance, tabRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectRawDataRepository(instance, rawDataRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectUserInfoRepository(instance, userInfoRepositoryProvider.get());
    FennoRiaInterface_MembersInjector.injectIconProvider(instance, iconProvider.get());
    FennoRiaInterface_MembersInjector.injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
    // These two are FennoRia's own fields, so they use this class's helpers rather than
    // FennoRiaInterface_MembersInjector.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectPeriodicJobProvider(instance, periodicJobProvider.get());
  }

  /**
   * Assigns the value directly with no null check, so passing null sets the field to null; it can
   * also be called outside injectMembers to replace this one dependency.
   */
  public static void injectSharedUtilProvider(FennoRia instance, SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  /**
   * Like injectSharedUtilProvider, this writes straight into FennoRia's periodicJobProvider field
   * with whatever value the caller passes.
   */
  public static void injectPeriodicJobProvider(FennoRia instance,
      PeriodicJobProvider periodicJobProvider) {
    instance.periodicJobProvider = periodicJobProvider;
  }
}
