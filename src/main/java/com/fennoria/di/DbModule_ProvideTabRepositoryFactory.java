/*
 * Wraps DbModule.provideTabRepository as a Dagger Factory. get passes the stored module to the
 * static helper, which calls it and rejects null.
 */
package com.fennoria.di;

import com.fennoria.db_api.TabRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DbModule_ProvideTabRepositoryFactory implements Factory<TabRepository> {
  public final DbModule module;

  public DbModule_ProvideTabRepositoryFactory(DbModule module) {
    this.module = module;
  }

  @Override
  public TabRepository get() {
    return provideTabRepository(module);
  }

  public static DbModule_ProvideTabRepositoryFactory create(DbModule module) {
    return new DbModule_ProvideTabRepositoryFactory(module);
  }

  public static TabRepository provideTabRepository(DbModule instance) {
    // A null result throws with this message. The module constructs a new repository per call, so
    // repeated gets give distinct objects.
    return Preconditions.checkNotNull(instance.provideTabRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
