/*
 * Exposes TimelineRendererModule's TimelineAdapterProvider binding to Dagger as a Factory. The get
 * method forwards to the static provider, which calls the module. That module method builds a new
 * TimelineAdapterProviderImpl each time, so every get returns a distinct object.
 */
package com.fennoria.di;

import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TimelineRendererModule_ProvideTimelineAdapterProviderFactory implements Factory<TimelineAdapterProvider> {
  public final TimelineRendererModule module;

  public TimelineRendererModule_ProvideTimelineAdapterProviderFactory(
      TimelineRendererModule module) {
    this.module = module;
  }

  @Override
  public TimelineAdapterProvider get() {
    return provideTimelineAdapterProvider(module);
  }

  public static TimelineRendererModule_ProvideTimelineAdapterProviderFactory create(
      TimelineRendererModule module) {
    return new TimelineRendererModule_ProvideTimelineAdapterProviderFactory(module);
  }

  public static TimelineAdapterProvider provideTimelineAdapterProvider(
      TimelineRendererModule instance) {
    // If the module returns null, this throws a NullPointerException with this message rather than
    // injecting null.
    return Preconditions.checkNotNull(instance.provideTimelineAdapterProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
