/*
 * Exposes ProductFlavorModule's billing repository to Dagger as a Factory. The module, and with it
 * its Context, must be passed to create. After that, get calls the module each time and yields a
 * new BillingRepositoryImpl per call.
 */
package com.fennoria.di;

import com.fennoria.billing_repository_api.BillingRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProductFlavorModule_ProvideBillingRepositoryFactory implements Factory<BillingRepository> {
  public final ProductFlavorModule module;

  public ProductFlavorModule_ProvideBillingRepositoryFactory(ProductFlavorModule module) {
    this.module = module;
  }

  @Override
  public BillingRepository get() {
    return provideBillingRepository(module);
  }

  public static ProductFlavorModule_ProvideBillingRepositoryFactory create(
      ProductFlavorModule module) {
    return new ProductFlavorModule_ProvideBillingRepositoryFactory(module);
  }

  public static BillingRepository provideBillingRepository(ProductFlavorModule instance) {
    // If the module returns null, this throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideBillingRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
