/*
 * Copies an ActivityProvider into a GalleryImagePickerFragment's activityProvider field. The
 * injector holds a Provider, and injectMembers fetches a value from it on every call before
 * assigning it.
 */
package com.fennoria.gallery;

import com.fennoria.shared_api.ActivityProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GalleryImagePickerFragment_MembersInjector implements MembersInjector<GalleryImagePickerFragment> {
  public final Provider<ActivityProvider> activityProvider;

  public GalleryImagePickerFragment_MembersInjector(
      Provider<ActivityProvider> activityProvider) {
    this.activityProvider = activityProvider;
  }

  public static MembersInjector<GalleryImagePickerFragment> create(
      Provider<ActivityProvider> activityProvider) {
    return new GalleryImagePickerFragment_MembersInjector(activityProvider);
  }

  @Override
  public void injectMembers(GalleryImagePickerFragment instance) {
    // A new get() on each call, so each fragment may receive a separate ActivityProvider or a
    // shared one, as the Provider decides.
    injectActivityProvider(instance, activityProvider.get());
  }

  public static void injectActivityProvider(GalleryImagePickerFragment instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }
}
