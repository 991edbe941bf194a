/*
 * Fills a DataManagementActivity's database repository and icon provider by assigning values
 * straight into its fields. The providers are stored at construction, and get() is called on them
 * only when injectMembers runs, so each injection asks them again. The static helpers let other
 * code set one field without building a whole injector.
 */
package com.fennoria;

import com.fennoria.db_api.DatabaseRepository;
import com.fennoria.icon_api.di.IconProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DataManagementActivity_MembersInjector implements MembersInjector<DataManagementActivity> {
  public final Provider<DatabaseRepository> databaseRepositoryProvider;

  public final Provider<IconProvider> iconProvider;

  public DataManagementActivity_MembersInjector(Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<IconProvider> iconProvider) {
    this.databaseRepositoryProvider = databaseRepositoryProvider;
    this.iconProvider = iconProvider;
  }

  public static MembersInjector<DataManagementActivity> create(
      Provider<DatabaseRepository> databaseRepositoryProvider, Provider<IconProvider> iconProvider) {
    return new DataManagementActivity_MembersInjector(databaseRepositoryProvider, iconProvider);
  }

  @Override
  public void injectMembers(DataManagementActivity instance) {
    // Fields are set in a fixed order, database repository first; if a provider's get() throws,
    // the later field stays unset.
    injectDatabaseRepository(instance, databaseRepositoryProvider.get());
    injectIconProvider(instance, iconProvider.get());
  }

  public static void injectDatabaseRepository(DataManagementActivity instance,
      DatabaseRepository databaseRepository) {
    instance.databaseRepository = databaseRepository;
  }

  public static void injectIconProvider(DataManagementActivity instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }
}
