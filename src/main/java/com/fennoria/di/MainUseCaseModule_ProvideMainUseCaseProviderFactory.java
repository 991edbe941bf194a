/*
 * Wraps MainUseCaseModule.provideMainUseCaseProvider as a Dagger Factory. get passes the stored
 * module to the static helper, which calls the module and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.main_usecase_api.MainUseCaseProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainUseCaseModule_ProvideMainUseCaseProviderFactory implements Factory<MainUseCaseProvider> {
  public final MainUseCaseModule module;

  public MainUseCaseModule_ProvideMainUseCaseProviderFactory(MainUseCaseModule module) {
    this.module = module;
  }

  @Override
  public MainUseCaseProvider get() {
    return provideMainUseCaseProvider(module);
  }

  public static MainUseCaseModule_ProvideMainUseCaseProviderFactory create(MainUseCaseModule module) {
    return new MainUseCaseModule_ProvideMainUseCaseProviderFactory(module);
  }

  public static MainUseCaseProvider provideMainUseCaseProvider(MainUseCaseModule instance) {
    // Throws with this message if the module returns null. The module builds a new
    // MainUseCaseProviderImpl per call, so every get yields a separate instance rather than a
    // shared one.
    return Preconditions.checkNotNull(instance.provideMainUseCaseProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
