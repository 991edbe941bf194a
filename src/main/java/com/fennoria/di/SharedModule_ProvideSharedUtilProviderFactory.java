/*
 * Lets Dagger obtain a SharedUtilProvider from SharedModule. The get method forwards to the static
 * provideSharedUtilProvider, which calls the module and so yields a new SharedUtilProviderImpl
 * every time.
 */
package com.fennoria.di;

import com.fennoria.shared_api.SharedUtilProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SharedModule_ProvideSharedUtilProviderFactory implements Factory<SharedUtilProvider> {
  public final SharedModule module;

  public SharedModule_ProvideSharedUtilProviderFactory(SharedModule module) {
    this.module = module;
  }

  @Override
  public SharedUtilProvider get() {
    return provideSharedUtilProvider(module);
  }

  public static SharedModule_ProvideSharedUtilProviderFactory create(SharedModule module) {
    return new SharedModule_ProvideSharedUtilProviderFactory(module);
  }

  public static SharedUtilProvider provideSharedUtilProvider(SharedModule instance) {
    // If the module returns null, this throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideSharedUtilProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
