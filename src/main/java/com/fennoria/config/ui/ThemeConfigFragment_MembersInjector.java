/*
 * Injects ThemeConfigFragment's three dependencies. It holds one Provider for each, and on
 * injectMembers it pulls a value from each one and writes it straight into the matching fragment
 * field. The static inject methods do the writing, so they can also be called alone with a
 * ready-made value. The fields they assign must be visible from this package.
 */
package com.fennoria.config.ui;

import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ThemeConfigFragment_MembersInjector implements MembersInjector<ThemeConfigFragment> {
  public final Provider<ActivityProvider> activityProvider;

  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

  public ThemeConfigFragment_MembersInjector(Provider<ActivityProvider> activityProvider,
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider) {
    this.activityProvider = activityProvider;
    this.sharedUtilProvider = sharedUtilProvider;
    this.timelineAdapterProvider = timelineAdapterProvider;
  }

  public static MembersInjector<ThemeConfigFragment> create(
      Provider<ActivityProvider> activityProvider,
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider) {
    return new ThemeConfigFragment_MembersInjector(activityProvider, sharedUtilProvider, timelineAdapterProvider);
  }

  @Override
  public void injectMembers(ThemeConfigFragment instance) {
    // Every injectMembers call calls get() on each provider again, so whether the fragment gets a
    // shared or a new object depends on that provider. The three writes don't depend on one
    // another, so their order doesn't matter.
    injectActivityProvider(instance, activityProvider.get());
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectTimelineAdapterProvider(instance, timelineAdapterProvider.get());
  }

  public static void injectActivityProvider(ThemeConfigFragment instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }

  public static void injectSharedUtilProvider(ThemeConfigFragment instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectTimelineAdapterProvider(ThemeConfigFragment instance,
      TimelineAdapterProvider timelineAdapterProvider) {
    instance.timelineAdapterProvider = timelineAdapterProvider;
  }
}
