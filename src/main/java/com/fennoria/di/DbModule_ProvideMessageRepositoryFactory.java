/*
 * Wraps DbModule.provideMessageRepository as a Dagger Factory. get hands the stored module to the
 * static helper, which calls it and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.db_api.MessageRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DbModule_ProvideMessageRepositoryFactory implements Factory<MessageRepository> {
  public final DbModule module;

  public DbModule_ProvideMessageRepositoryFactory(DbModule module) {
    this.module = module;
  }

  @Override
  public MessageRepository get() {
    return provideMessageRepository(module);
  }

  public static DbModule_ProvideMessageRepositoryFactory create(DbModule module) {
    return new DbModule_ProvideMessageRepositoryFactory(module);
  }

  public static MessageRepository provideMessageRepository(DbModule instance) {
    // A null from the module throws here with this message. The module constructs a new repository
    // per call, so gets never share one.
    return Preconditions.checkNotNull(instance.provideMessageRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
