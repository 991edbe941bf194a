/*
 * Sets the configProvider field of an ImportConfigFromFreeEditionUseCase instance for Dagger.
 * injectMembers takes one value from the stored Provider and passes it to the static setter.
 */
package com.fennoria.main.usecase;

import com.fennoria.config_api.ConfigProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ImportConfigFromFreeEditionUseCase_MembersInjector implements MembersInjector<ImportConfigFromFreeEditionUseCase> {
  public final Provider<ConfigProvider> configProvider;

  public ImportConfigFromFreeEditionUseCase_MembersInjector(Provider<ConfigProvider> configProvider) {
    this.configProvider = configProvider;
  }

  public static MembersInjector<ImportConfigFromFreeEditionUseCase> create(
      Provider<ConfigProvider> configProvider) {
    return new ImportConfigFromFreeEditionUseCase_MembersInjector(configProvider);
  }

  @Override
  public void injectMembers(ImportConfigFromFreeEditionUseCase instance) {
    injectConfigProvider(instance, configProvider.get());
  }

  /**
   * Direct field write, so the field must be visible from this package, and a null value is stored
   * as is.
   */
  public static void injectConfigProvider(ImportConfigFromFreeEditionUseCase instance,
      ConfigProvider configProvider) {
    instance.configProvider = configProvider;
  }
}
