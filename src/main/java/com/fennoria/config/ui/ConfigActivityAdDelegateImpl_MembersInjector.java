/*
 * Fills the billingRepository field of a ConfigActivityAdDelegateImpl from a Dagger Provider. Each
 * injectMembers call asks the provider for a fresh value and hands it to the static setter, which
 * the component can also call directly.
 */
package com.fennoria.config.ui;

import com.fennoria.billing_repository_api.BillingRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConfigActivityAdDelegateImpl_MembersInjector implements MembersInjector<ConfigActivityAdDelegateImpl>
{
    public final Provider<BillingRepository> billingRepositoryProvider;

    public ConfigActivityAdDelegateImpl_MembersInjector(Provider<BillingRepository> billingRepositoryProvider)
    {
        this.billingRepositoryProvider = billingRepositoryProvider;
    }

    public static MembersInjector<ConfigActivityAdDelegateImpl> create(Provider<BillingRepository> billingRepositoryProvider)
    {
        return new ConfigActivityAdDelegateImpl_MembersInjector( billingRepositoryProvider);
    }

    public void injectMembers(ConfigActivityAdDelegateImpl instance)
    {
        // The provider is queried on every injection, so whether instances share one repository
        // depends on how that provider is scoped.
        injectBillingRepository(instance, billingRepositoryProvider.get());
    }

    public static void injectBillingRepository(ConfigActivityAdDelegateImpl instance, BillingRepository billingRepository)
    {
        instance.billingRepository = billingRepository;
    }
}
