/*
 * Wraps PeriodicJobModule as a Dagger Factory for PeriodicJobProvider. The get method delegates to
 * the static providePeriodicJobProvider, which calls the module. Because that module method
 * constructs a new object each time, every get returns a distinct provider.
 */
package com.fennoria.di;

import com.fennoria.periodic_job_api.PeriodicJobProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PeriodicJobModule_ProvidePeriodicJobProviderFactory implements Factory<PeriodicJobProvider> {
  public final PeriodicJobModule module;

  public PeriodicJobModule_ProvidePeriodicJobProviderFactory(PeriodicJobModule module) {
    this.module = module;
  }

  @Override
  public PeriodicJobProvider get() {
    return providePeriodicJobProvider(module);
  }

  public static PeriodicJobModule_ProvidePeriodicJobProviderFactory create(
      PeriodicJobModule module) {
    return new PeriodicJobModule_ProvidePeriodicJobProviderFactory(module);
  }

  public static PeriodicJobProvider providePeriodicJobProvider(PeriodicJobModule instance) {
    // If the module returns null, this throws a NullPointerException rather than returning null.
    return Preconditions.checkNotNull(instance.providePeriodicJobProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
