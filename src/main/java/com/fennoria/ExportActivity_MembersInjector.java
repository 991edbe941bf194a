/*
 * Supplies an ExportActivity with its config provider by writing the stored Provider's value into
 * the activity's configProvider field.
 */
package com.fennoria;

import com.fennoria.config_api.ConfigProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ExportActivity_MembersInjector implements MembersInjector<ExportActivity> {
  public final Provider<ConfigProvider> configProvider;

  public ExportActivity_MembersInjector(Provider<ConfigProvider> configProvider) {
    this.configProvider = configProvider;
  }

  public static MembersInjector<ExportActivity> create(Provider<ConfigProvider> configProvider) {
    return new ExportActivity_MembersInjector(configProvider);
  }

  @Override
  public void injectMembers(ExportActivity instance) {
    // get() runs on each injection, not once at construction, so the provider is asked again every
    // time an activity instance is filled.
    injectConfigProvider(instance, configProvider.get());
  }

  public static void injectConfigProvider(ExportActivity instance, ConfigProvider configProvider) {
    instance.configProvider = configProvider;
  }
}
