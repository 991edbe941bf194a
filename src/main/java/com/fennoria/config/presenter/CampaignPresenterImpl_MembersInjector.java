/*
 * Dagger members injector that sets the billingRepository field of an existing
 * CampaignPresenterImpl. injectMembers takes a value from the held provider on each call, while
 * injectBillingRepository assigns a repository the caller already has, with no provider involved.
 */
package com.fennoria.config.presenter;

import com.fennoria.billing_repository_api.BillingRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * キャンペーン
 */
public final class CampaignPresenterImpl_MembersInjector implements MembersInjector<CampaignPresenterImpl> {
	public final Provider<BillingRepository> billingRepositoryProvider;

	public CampaignPresenterImpl_MembersInjector(Provider<BillingRepository> billingRepositoryProvider) {
		this.billingRepositoryProvider = billingRepositoryProvider;
	}

	public static MembersInjector<CampaignPresenterImpl> create(Provider<BillingRepository> billingRepositoryProvider) {
		return new CampaignPresenterImpl_MembersInjector(billingRepositoryProvider);
	}

	@Override
	public void injectMembers(CampaignPresenterImpl instance) {
		// Each call asks the provider again, so whether presenters share one repository depends on
		// how the provider is bound.
		instance.billingRepository = billingRepositoryProvider.get();
	}

	public static void injectBillingRepository(CampaignPresenterImpl instance, BillingRepository billingRepository) {
		instance.billingRepository = billingRepository;
	}
}
