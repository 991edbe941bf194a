/*
 * Fills three fields of an ImageViewerActivity from three Providers held since construction:
 * sharedUtilProvider, mediaUrlDispatcher and iconProvider. create and the constructor only store
 * the Providers. injectMembers fetches one value from each Provider and assigns it through the
 * matching static setter. Each setter can also be called alone by code that already holds the
 * dependency.
 */
package com.fennoria.imageviewer;

import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ImageViewerActivity_MembersInjector implements MembersInjector<ImageViewerActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

  public final Provider<IconProvider> iconProvider;

  public ImageViewerActivity_MembersInjector(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      Provider<IconProvider> iconProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
    this.iconProvider = iconProvider;
  }

  public static MembersInjector<ImageViewerActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      Provider<IconProvider> iconProvider) {
    return new ImageViewerActivity_MembersInjector(sharedUtilProvider, mediaUrlDispatcherProvider, iconProvider);
  }

  @Override
  public void injectMembers(ImageViewerActivity instance) {
    // Fields are set in the order sharedUtilProvider, mediaUrlDispatcher, iconProvider. Each get()
    // happens right before its assignment.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
    injectIconProvider(instance, iconProvider.get());
  }

  public static void injectSharedUtilProvider(ImageViewerActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  /**
   * The activity field is named mediaUrlDispatcher, while the Provider field here is
   * mediaUrlDispatcherProvider.
   */
  public static void injectMediaUrlDispatcher(ImageViewerActivity instance,
      MediaUrlDispatcherInterface mediaUrlDispatcher) {
    instance.mediaUrlDispatcher = mediaUrlDispatcher;
  }

  public static void injectIconProvider(ImageViewerActivity instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }
}
