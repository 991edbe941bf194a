/*
 * Lets Dagger obtain an ActivityProvider from SharedModule. The get method forwards to the static
 * provideActivityProvider, which calls the module and so yields a new ActivityProviderFullImpl
 * every time.
 */
package com.fennoria.di;

import com.fennoria.shared_api.ActivityProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SharedModule_ProvideActivityProviderFactory implements Factory<ActivityProvider> {
  public final SharedModule module;

  public SharedModule_ProvideActivityProviderFactory(SharedModule module) {
    this.module = module;
  }

  @Override
  public ActivityProvider get() {
    return provideActivityProvider(module);
  }

  public static SharedModule_ProvideActivityProviderFactory create(SharedModule module) {
    return new SharedModule_ProvideActivityProviderFactory(module);
  }

  public static ActivityProvider provideActivityProvider(SharedModule instance) {
    // If the module returns null, this throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideActivityProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
