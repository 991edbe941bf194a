/*
 * Supplies four collaborators to an existing TweetSelectActivity under Dagger's MembersInjector
 * contract. One Provider per dependency is captured at construction, and injectMembers asks each
 * for a value and routes it through a matching static setter that assigns the activity's field.
 */
package com.fennoria.main.ui;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TweetSelectActivity_MembersInjector implements MembersInjector<TweetSelectActivity> {
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<IconProvider> iconProvider;

  /**
   * Providers are stored as given with no null check, so a null Provider fails only when
   * injectMembers calls get on it.
   */
  public TweetSelectActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.timelineAdapterProvider = timelineAdapterProvider;
    this.accountProvider = accountProvider;
    this.iconProvider = iconProvider;
  }

  public static MembersInjector<TweetSelectActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider) {
    // Arguments keep the constructor's order, which is also the order in which injectMembers fills
    // the fields.
    return new TweetSelectActivity_MembersInjector(sharedUtilProvider, timelineAdapterProvider, accountProvider, iconProvider);
  }

  @Override
  public void injectMembers(TweetSelectActivity instance) {
    // Fields are assigned one after another, so if the third get throws, sharedUtilProvider and
    // timelineAdapterProvider are already set while accountProvider and iconProvider keep their
    // previous values.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectTimelineAdapterProvider(instance, timelineAdapterProvider.get());
    injectAccountProvider(instance, accountProvider.get());
    injectIconProvider(instance, iconProvider.get());
  }

  /**
   * Each static setter writes one field without checks, which lets a caller inject a single
   * dependency on its own.
   */
  public static void injectSharedUtilProvider(TweetSelectActivity instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectTimelineAdapterProvider(TweetSelectActivity instance,
      TimelineAdapterProvider timelineAdapterProvider) {
    instance.timelineAdapterProvider = timelineAdapterProvider;
  }

  public static void injectAccountProvider(TweetSelectActivity instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  public static void injectIconProvider(TweetSelectActivity instance, IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }
}
