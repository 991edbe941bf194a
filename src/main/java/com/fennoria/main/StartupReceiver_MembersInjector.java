/*
 * Hands a StartupReceiver its PeriodicJobProvider. The wrapped Provider is queried once per
 * injectMembers call, and the result is written into the receiver's field.
 */
package com.fennoria.main;

import com.fennoria.periodic_job_api.PeriodicJobProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StartupReceiver_MembersInjector implements MembersInjector<StartupReceiver> {
  public final Provider<PeriodicJobProvider> periodicJobProvider;

  public StartupReceiver_MembersInjector(Provider<PeriodicJobProvider> periodicJobProvider) {
    this.periodicJobProvider = periodicJobProvider;
  }

  public static MembersInjector<StartupReceiver> create(
      Provider<PeriodicJobProvider> periodicJobProvider) {
    return new StartupReceiver_MembersInjector(periodicJobProvider);
  }

  @Override
  public void injectMembers(StartupReceiver instance) {
    // The value from get() is assigned unchanged, with no check on it.
    injectPeriodicJobProvider(instance, periodicJobProvider.get());
  }

  public static void injectPeriodicJobProvider(StartupReceiver instance,
      PeriodicJobProvider periodicJobProvider) {
    instance.periodicJobProvider = periodicJobProvider;
  }
}
