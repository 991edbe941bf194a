/*
 * Dagger members injector that fills an ImageLoadTaskDelegate's mediaUrlDispatcher field. create
 * wraps a Provider of MediaUrlDispatcherInterface. injectMembers pulls one dispatcher from it per
 * call and hands it to the static injectMediaUrlDispatcher, which only assigns the field and can
 * be called directly.
 */
package com.fennoria.shared_core.util;

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ImageLoadTaskDelegate_MembersInjector implements MembersInjector<ImageLoadTaskDelegate> {
  public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

  public ImageLoadTaskDelegate_MembersInjector(
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider) {
    this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
  }

  public static MembersInjector<ImageLoadTaskDelegate> create(
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider) {
    return new ImageLoadTaskDelegate_MembersInjector(mediaUrlDispatcherProvider);
  }

  @Override
  public void injectMembers(ImageLoadTaskDelegate instance) {
    // get() is called on every injection, so whether delegates share one dispatcher depends on the
    // provider's scope.
    injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
  }

  public static void injectMediaUrlDispatcher(ImageLoadTaskDelegate instance,
      MediaUrlDispatcherInterface mediaUrlDispatcher) {
    instance.mediaUrlDispatcher = mediaUrlDispatcher;
  }
}
