/*
 * Wraps DbModule.provideRawDataRepository as a Dagger Factory. get forwards the stored module to
 * the static helper, which calls it and checks for null.
 */
package com.fennoria.di;

import com.fennoria.db_api.RawDataRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DbModule_ProvideRawDataRepositoryFactory implements Factory<RawDataRepository> {
  public final DbModule module;

  public DbModule_ProvideRawDataRepositoryFactory(DbModule module) {
    this.module = module;
  }

  @Override
  public RawDataRepository get() {
    return provideRawDataRepository(module);
  }

  public static DbModule_ProvideRawDataRepositoryFactory create(DbModule module) {
    return new DbModule_ProvideRawDataRepositoryFactory(module);
  }

  public static RawDataRepository provideRawDataRepository(DbModule instance) {
    // Throws with this message on a null result. Each call reaches a fresh construction in the
    // module, so every get returns a new repository.
    return Preconditions.checkNotNull(instance.provideRawDataRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
