/*
 * Wraps DbModule.provideUserInfoRepository as a Dagger Factory. get forwards the stored module to
 * the static helper, which calls the module and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.db_api.UserInfoRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DbModule_ProvideUserInfoRepositoryFactory implements Factory<UserInfoRepository> {
  public final DbModule module;

  public DbModule_ProvideUserInfoRepositoryFactory(DbModule module) {
    this.module = module;
  }

  @Override
  public UserInfoRepository get() {
    return provideUserInfoRepository(module);
  }

  public static DbModule_ProvideUserInfoRepositoryFactory create(DbModule module) {
    return new DbModule_ProvideUserInfoRepositoryFactory(module);
  }

  public static UserInfoRepository provideUserInfoRepository(DbModule instance) {
    // Throws with this message if the module returns null. Because the module builds a new
    // repository each time, every get yields a separate instance.
    return Preconditions.checkNotNull(instance.provideUserInfoRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
