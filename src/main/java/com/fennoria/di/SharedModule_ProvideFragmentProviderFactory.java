/*
 * Lets Dagger obtain a FragmentProvider from SharedModule. The get method forwards to the static
 * provideFragmentProvider, which calls the module and so yields a new FragmentProviderFullImpl
 * every time.
 */
package com.fennoria.di;

import com.fennoria.shared_api.FragmentProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SharedModule_ProvideFragmentProviderFactory implements Factory<FragmentProvider> {
  public final SharedModule module;

  public SharedModule_ProvideFragmentProviderFactory(SharedModule module) {
    this.module = module;
  }

  @Override
  public FragmentProvider get() {
    return provideFragmentProvider(module);
  }

  public static SharedModule_ProvideFragmentProviderFactory create(SharedModule module) {
    return new SharedModule_ProvideFragmentProviderFactory(module);
  }

  public static FragmentProvider provideFragmentProvider(SharedModule instance) {
    // If the module returns null, this throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideFragmentProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
