/*
 * Wraps DbModule.provideDatabaseRepository as a Dagger Factory. get passes the stored module to
 * the static helper, which calls the module and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.db_api.DatabaseRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DbModule_ProvideDatabaseRepositoryFactory implements Factory<DatabaseRepository> {
  public final DbModule module;

  public DbModule_ProvideDatabaseRepositoryFactory(DbModule module) {
    this.module = module;
  }

  @Override
  public DatabaseRepository get() {
    return provideDatabaseRepository(module);
  }

  public static DbModule_ProvideDatabaseRepositoryFactory create(DbModule module) {
    return new DbModule_ProvideDatabaseRepositoryFactory(module);
  }

  public static DatabaseRepository provideDatabaseRepository(DbModule instance) {
    // Throws with this message if the module returns null. Since the module builds a new
    // repository each time, every get yields a separate instance.
    return Preconditions.checkNotNull(instance.provideDatabaseRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
