/*
 * Exposes a StatusFormatterInterface to Dagger by forwarding to TimelineRendererModule's
 * provideStatusFormatterInterface. The create method wraps one module instance, and get calls the
 * static provider on every request, so this factory itself keeps no instance between calls.
 */
package com.fennoria.di;

import com.fennoria.timeline_renderer_api.StatusFormatterInterface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TimelineRendererModule_ProvideStatusFormatterInterfaceFactory implements Factory<StatusFormatterInterface> {
  public final TimelineRendererModule module;

  public TimelineRendererModule_ProvideStatusFormatterInterfaceFactory(
      TimelineRendererModule module) {
    this.module = module;
  }

  @Override
  public StatusFormatterInterface get() {
    return provideStatusFormatterInterface(module);
  }

  public static TimelineRendererModule_ProvideStatusFormatterInterfaceFactory create(
      TimelineRendererModule module) {
    return new TimelineRendererModule_ProvideStatusFormatterInterfaceFactory(module);
  }

  public static StatusFormatterInterface provideStatusFormatterInterface(
      TimelineRendererModule instance) {
    // If the module returns null, this throws a NullPointerException with this message rather than
    // injecting null.
    return Preconditions.checkNotNull(instance.provideStatusFormatterInterface(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
