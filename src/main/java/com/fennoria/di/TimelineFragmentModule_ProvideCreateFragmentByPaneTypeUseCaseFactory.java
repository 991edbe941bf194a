/*
 * Exposes TimelineFragmentModule's CreateFragmentByPaneTypeUseCase binding to Dagger as a Factory.
 * The create method wraps one module instance, and get calls the static provider, which asks the
 * module anew each time. So every get returns a newly built CreateFragmentByPaneTypeUseCaseImpl.
 */
package com.fennoria.di;

import com.fennoria.pf_api.CreateFragmentByPaneTypeUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TimelineFragmentModule_ProvideCreateFragmentByPaneTypeUseCaseFactory implements Factory<CreateFragmentByPaneTypeUseCase> {
  public final TimelineFragmentModule module;

  public TimelineFragmentModule_ProvideCreateFragmentByPaneTypeUseCaseFactory(
      TimelineFragmentModule module) {
    this.module = module;
  }

  @Override
  public CreateFragmentByPaneTypeUseCase get() {
    return provideCreateFragmentByPaneTypeUseCase(module);
  }

  public static TimelineFragmentModule_ProvideCreateFragmentByPaneTypeUseCaseFactory create(
      TimelineFragmentModule module) {
    return new TimelineFragmentModule_ProvideCreateFragmentByPaneTypeUseCaseFactory(module);
  }

  public static CreateFragmentByPaneTypeUseCase provideCreateFragmentByPaneTypeUseCase(
      TimelineFragmentModule instance) {
    // If the module returns null, this throws a NullPointerException with this message rather than
    // injecting null.
    return Preconditions.checkNotNull(instance.provideCreateFragmentByPaneTypeUseCase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
