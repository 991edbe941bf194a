/*
 * Wraps two Providers, one for billing and one for configuration. On each injectMembers call it
 * resolves both and stores them on the ad delegate, billing first.
 */
package com.fennoria.main;

import com.fennoria.billing_repository_api.BillingRepository;
import com.fennoria.config_api.ConfigProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets billingRepository and configProvider on FennoRiaAdDelegateImpl by direct field assignment.
 */
public final class FennoRiaAdDelegateImpl_MembersInjector implements MembersInjector<FennoRiaAdDelegateImpl> {
  public final Provider<BillingRepository> billingRepositoryProvider;

  public final Provider<ConfigProvider> configProvider;

  /**
   * Only keeps the Providers; neither get() runs until injection.
   */
  public FennoRiaAdDelegateImpl_MembersInjector(
      Provider<BillingRepository> billingRepositoryProvider,
      Provider<ConfigProvider> configProvider) {
    this.billingRepositoryProvider = billingRepositoryProvider;
    this.configProvider = configProvider;
  }

  public static MembersInjector<FennoRiaAdDelegateImpl> create(
      Provider<BillingRepository> billingRepositoryProvider,
      Provider<ConfigProvider> configProvider) {
    return new FennoRiaAdDelegateImpl_MembersInjector(billingRepositoryProvider, configProvider);
  }

  @Override
  public void injectMembers(FennoRiaAdDelegateImpl instance) {
    // Billing is resolved and assigned before config. If the config Provider's get() throws, the
    // billing field is already set.
    injectBillingRepository(instance, billingRepositoryProvider.get());
    injectConfigProvider(instance, configProvider.get());
  }

  public static void injectBillingRepository(FennoRiaAdDelegateImpl instance,
      BillingRepository billingRepository) {
    instance.billingRepository = billingRepository;
  }

  /**
   * Static entry point for setting configProvider alone, using a value the caller already holds.
   */
  public static void injectConfigProvider(FennoRiaAdDelegateImpl instance,
      ConfigProvider configProvider) {
    instance.configProvider = configProvider;
  }
}
