package com.fennoria.di;

// Comes with periodic_job_impl: import com.fennoria.periodic_job_api.PeriodicJobProvider;
// Comes with periodic_job_impl: import com.fennoria.periodic_job_impl.PeriodicJobProviderImpl;

public final class PeriodicJobModule {
    /**
     * Returns a new PeriodicJobProviderImpl on every call; this module keeps no shared instance.
     */
    // Comes with periodic_job_impl:
    // public final PeriodicJobProvider providePeriodicJobProvider() {
    //     return new PeriodicJobProviderImpl();
    // }
}
