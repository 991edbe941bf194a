/*
 * Dagger members injector that fills a MediaDownloadSaveTask's mediaUrlDispatcher field. create
 * wraps a Provider of MediaUrlDispatcherInterface. injectMembers pulls one dispatcher from it per
 * call and passes it to the static injectMediaUrlDispatcher, which just assigns the field and can
 * be used on its own.
 */
package com.fennoria.shared_core.util;

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaDownloadSaveTask_MembersInjector implements MembersInjector<MediaDownloadSaveTask> {
  public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

  public MediaDownloadSaveTask_MembersInjector(
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider) {
    this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
  }

  public static MembersInjector<MediaDownloadSaveTask> create(
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider) {
    return new MediaDownloadSaveTask_MembersInjector(mediaUrlDispatcherProvider);
  }

  @Override
  public void injectMembers(MediaDownloadSaveTask instance) {
    // A new get() per injection; sharing of the dispatcher across tasks follows the provider's
    // scoping.
    injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
  }

  public static void injectMediaUrlDispatcher(MediaDownloadSaveTask instance,
      MediaUrlDispatcherInterface mediaUrlDispatcher) {
    instance.mediaUrlDispatcher = mediaUrlDispatcher;
  }
}
