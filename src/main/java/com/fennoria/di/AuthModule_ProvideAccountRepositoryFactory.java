/*
 * Adapts AuthModule.provideAccountRepository to Dagger's Factory interface. get passes the stored
 * module to the static helper, which invokes it and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.auth_api.AccountRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthModule_ProvideAccountRepositoryFactory implements Factory<AccountRepository> {
  public final AuthModule module;

  public AuthModule_ProvideAccountRepositoryFactory(AuthModule module) {
    this.module = module;
  }

  @Override
  public AccountRepository get() {
    return provideAccountRepository(module);
  }

  public static AuthModule_ProvideAccountRepositoryFactory create(AuthModule module) {
    return new AuthModule_ProvideAccountRepositoryFactory(module);
  }

  public static AccountRepository provideAccountRepository(AuthModule instance) {
    // A null from the module throws here with this message. Because the module builds a new
    // AccountRepositoryImpl each time, repeated gets never share an instance.
    return Preconditions.checkNotNull(instance.provideAccountRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
