/*
 * Supplies a TwitterLoadUseCase with its PeriodicJobProvider after the object exists. The injector
 * keeps a Dagger Provider, and on each injectMembers call it fetches one value from that provider
 * and writes it straight into the instance's field.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import com.fennoria.periodic_job_api.PeriodicJobProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TwitterLoadUseCase_MembersInjector implements MembersInjector<TwitterLoadUseCase> {
  public final Provider<PeriodicJobProvider> periodicJobProvider;

  public TwitterLoadUseCase_MembersInjector(Provider<PeriodicJobProvider> periodicJobProvider) {
    this.periodicJobProvider = periodicJobProvider;
  }

  public static MembersInjector<TwitterLoadUseCase> create(
      Provider<PeriodicJobProvider> periodicJobProvider) {
    return new TwitterLoadUseCase_MembersInjector(periodicJobProvider);
  }

  @Override
  public void injectMembers(TwitterLoadUseCase instance) {
    // get() is called at injection time, so each instance gets whatever the provider returns at
    // that moment.
    injectPeriodicJobProvider(instance, periodicJobProvider.get());
  }

  public static void injectPeriodicJobProvider(TwitterLoadUseCase instance,
      PeriodicJobProvider periodicJobProvider) {
    instance.periodicJobProvider = periodicJobProvider;
  }
}
