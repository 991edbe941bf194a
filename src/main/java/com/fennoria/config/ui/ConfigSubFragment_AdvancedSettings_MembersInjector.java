/*
 * Fills the advanced settings fragment's injected fields from two providers each time
 * injectMembers runs, calling get on each provider once per call. The icon provider goes in
 * through the base fragment's injector. The static helper assigns the repository directly to the
 * fragment's field, and other injectors can call it on their own.
 */
package com.fennoria.config.ui;

import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.icon_api.di.IconProvider;

import d.MembersInjector;

import g.a.Provider;

public final class ConfigSubFragment_AdvancedSettings_MembersInjector implements MembersInjector<ConfigSubFragment_AdvancedSettings> {
  public final Provider<IconProvider> iconProvider;

  public final Provider<DatabaseRepository> databaseRepositoryProvider;

  public ConfigSubFragment_AdvancedSettings_MembersInjector(
      Provider<IconProvider> iconProvider, Provider<DatabaseRepository> databaseRepositoryProvider) {
    this.iconProvider = iconProvider;
    this.databaseRepositoryProvider = databaseRepositoryProvider;
  }

  public static MembersInjector<ConfigSubFragment_AdvancedSettings> create(
      Provider<IconProvider> iconProvider, Provider<DatabaseRepository> databaseRepositoryProvider) {
    return new ConfigSubFragment_AdvancedSettings_MembersInjector(iconProvider, databaseRepositoryProvider);
  }

  @Override
  public void injectMembers(ConfigSubFragment_AdvancedSettings instance) {
    // The inherited base class field is filled first, then the subclass's own repository field.
    ConfigFragmentBase_MembersInjector.injectIconProvider(instance, iconProvider.get());
    injectDatabaseRepository(instance, databaseRepositoryProvider.get());
  }

  public static void injectDatabaseRepository(ConfigSubFragment_AdvancedSettings instance,
      DatabaseRepository databaseRepository) {
    instance.databaseRepository = databaseRepository;
  }
}
