/*
 * Builds the periodic job provider, creating a new PeriodicJobProviderImpl on each call.
 */
package com.fennoria.di;

import com.fennoria.periodic_job_api.PeriodicJobProvider;
import com.fennoria.periodic_job_impl.PeriodicJobProviderImpl;

public final class PeriodicJobModule {
    public final PeriodicJobProvider providePeriodicJobProvider() {
        return new PeriodicJobProviderImpl();
    }
}
