/*
 * Adapts AuthModule.provideAccountProvider to Dagger's Factory interface. get forwards the stored
 * module to the static helper, which calls the module and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.auth_api.AccountProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthModule_ProvideAccountProviderFactory implements Factory<AccountProvider> {
  public final AuthModule module;

  public AuthModule_ProvideAccountProviderFactory(AuthModule module) {
    this.module = module;
  }

  @Override
  public AccountProvider get() {
    return provideAccountProvider(module);
  }

  public static AuthModule_ProvideAccountProviderFactory create(AuthModule module) {
    return new AuthModule_ProvideAccountProviderFactory(module);
  }

  public static AccountProvider provideAccountProvider(AuthModule instance) {
    // Throws with this message if the module returns null. The module constructs a new object per
    // call, so every get yields a distinct provider.
    return Preconditions.checkNotNull(instance.provideAccountProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
