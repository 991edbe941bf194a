/*
 * Fills an ImageViewerFragment's sharedUtilProvider, mediaUrlDispatcher and mediaUrlPresenter
 * fields from three Providers stored when the injector is built. Each injectMembers call fetches a
 * fresh value from every Provider and hands it to a static setter. Those setters work on their own
 * for callers that already hold the objects.
 */
package com.fennoria.imageviewer;

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Each Provider is final and set only in the constructor, so one injector always fills fields from
 * the same three sources.
 */
public final class ImageViewerFragment_MembersInjector implements MembersInjector<ImageViewerFragment> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

  public final Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider;

  public ImageViewerFragment_MembersInjector(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
    this.mediaUrlPresenterProvider = mediaUrlPresenterProvider;
  }

  public static MembersInjector<ImageViewerFragment> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider) {
    return new ImageViewerFragment_MembersInjector(sharedUtilProvider, mediaUrlDispatcherProvider, mediaUrlPresenterProvider);
  }

  @Override
  public void injectMembers(ImageViewerFragment instance) {
    // Assignment order follows the calls: sharedUtilProvider, then mediaUrlDispatcher, then
    // mediaUrlPresenter. A get() that throws leaves the later fields unset.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
    injectMediaUrlPresenter(instance, mediaUrlPresenterProvider.get());
  }

  public static void injectSharedUtilProvider(ImageViewerFragment instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectMediaUrlDispatcher(ImageViewerFragment instance,
      MediaUrlDispatcherInterface mediaUrlDispatcher) {
    instance.mediaUrlDispatcher = mediaUrlDispatcher;
  }

  /**
   * This writes the fragment's mediaUrlPresenter field. The value is typed
   * MediaUrlPresenterInterface, from the timeline fragment API package.
   */
  public static void injectMediaUrlPresenter(ImageViewerFragment instance,
      MediaUrlPresenterInterface mediaUrlPresenter) {
    instance.mediaUrlPresenter = mediaUrlPresenter;
  }
}
