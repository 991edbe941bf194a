/*
 * A Dagger members injector for TwitterLoadUseCase. It keeps a provider of PeriodicJobProvider
 * and, on each injection, gets one value from it and assigns it to the instance's
 * periodicJobProvider field.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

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
    // The provider is queried on every call, so each instance gets whatever the provider returns
    // at that moment.
    injectPeriodicJobProvider(instance, periodicJobProvider.get());
  }

  /**
   * This is static, so generated code can set the field directly without an injector instance.
   */
  public static void injectPeriodicJobProvider(TwitterLoadUseCase instance,
      PeriodicJobProvider periodicJobProvider) {
    instance.periodicJobProvider = periodicJobProvider;
  }
}
