/*
 * Copies a SharedUtilProvider into a GalleryImagePickerActivity's sharedUtilProvider field. The
 * Provider given at construction is held, and its get() is called on each injectMembers call, so
 * one injector can fill many activities.
 */
package com.fennoria.gallery;

import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GalleryImagePickerActivity_MembersInjector implements MembersInjector<GalleryImagePickerActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public GalleryImagePickerActivity_MembersInjector(
      Provider<SharedUtilProvider> sharedUtilProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
  }

  public static MembersInjector<GalleryImagePickerActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider) {
    return new GalleryImagePickerActivity_MembersInjector(sharedUtilProvider);
  }

  @Override
  public void injectMembers(GalleryImagePickerActivity instance) {
    // Each call asks the Provider again, so whether activities share one SharedUtilProvider
    // depends on what get() returns.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
  }

  /**
   * Static, so a caller that already holds a SharedUtilProvider can set the field without a
   * Provider.
   */
  public static void injectSharedUtilProvider(GalleryImagePickerActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }
}
