/*
 * Wraps ConfigModule.provideConfigProvider as a Dagger Factory. get hands the stored module to the
 * static helper, which calls it and checks the result for null.
 */
package com.fennoria.di;

import com.fennoria.config_api.ConfigProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConfigModule_ProvideConfigProviderFactory implements Factory<ConfigProvider> {
  public final ConfigModule module;

  public ConfigModule_ProvideConfigProviderFactory(ConfigModule module) {
    this.module = module;
  }

  @Override
  public ConfigProvider get() {
    return provideConfigProvider(module);
  }

  public static ConfigModule_ProvideConfigProviderFactory create(ConfigModule module) {
    return new ConfigModule_ProvideConfigProviderFactory(module);
  }

  public static ConfigProvider provideConfigProvider(ConfigModule instance) {
    // Throws with this message on a null result. The module returns a fresh ConfigProviderImpl per
    // call, so each get gives a new instance.
    return Preconditions.checkNotNull(instance.provideConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
