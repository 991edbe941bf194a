/*
 * Exposes a MediaUrlPresenterInterface to Dagger by forwarding to TimelineFragmentModule's
 * provideMediaUrlPresenterInterface. The create method wraps one module instance, and get calls
 * the static provider on every request, so this factory itself keeps no instance between calls.
 */
package com.fennoria.di;

import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TimelineFragmentModule_ProvideMediaUrlPresenterInterfaceFactory implements Factory<MediaUrlPresenterInterface> {
  public final TimelineFragmentModule module;

  public TimelineFragmentModule_ProvideMediaUrlPresenterInterfaceFactory(
      TimelineFragmentModule module) {
    this.module = module;
  }

  @Override
  public MediaUrlPresenterInterface get() {
    return provideMediaUrlPresenterInterface(module);
  }

  public static TimelineFragmentModule_ProvideMediaUrlPresenterInterfaceFactory create(
      TimelineFragmentModule module) {
    return new TimelineFragmentModule_ProvideMediaUrlPresenterInterfaceFactory(module);
  }

  public static MediaUrlPresenterInterface provideMediaUrlPresenterInterface(
      TimelineFragmentModule instance) {
    // If the module returns null, this throws a NullPointerException with this message rather than
    // injecting null.
    return Preconditions.checkNotNull(instance.provideMediaUrlPresenterInterface(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
