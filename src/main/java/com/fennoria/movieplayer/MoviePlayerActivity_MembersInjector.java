/*
 * Dagger members injector that fills a MoviePlayerActivity's sharedUtilProvider field. create
 * wraps a Provider. injectMembers pulls one value from it per call and hands it to the static
 * injectSharedUtilProvider, which generated components can also call directly with an instance
 * they already hold.
 */
package com.fennoria.movieplayer;

import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MoviePlayerActivity_MembersInjector implements MembersInjector<MoviePlayerActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public MoviePlayerActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
  }

  public static MembersInjector<MoviePlayerActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider) {
    return new MoviePlayerActivity_MembersInjector(sharedUtilProvider);
  }

  @Override
  public void injectMembers(MoviePlayerActivity instance) {
    // get() is called on every injection, so whether activities share one SharedUtilProvider
    // depends on how the provider is scoped.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
  }

  public static void injectSharedUtilProvider(MoviePlayerActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }
}
