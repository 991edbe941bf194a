/*
 * Supplies the billing repository, which is built from the Context passed in at construction.
 */
package com.fennoria.di;

import android.content.Context;

import com.fennoria.billing_repository_api.BillingRepository;
import com.fennoria.billing_repository_impl.BillingRepositoryImpl;

public final class ProductFlavorModule {
    /**
     * Kept for the module's lifetime and passed to each new BillingRepositoryImpl.
     */
    public final Context context;

    public ProductFlavorModule(Context context) {
        this.context = context;
    }

    public final BillingRepository provideBillingRepository() {
        return new BillingRepositoryImpl(context);
    }
}
