/*
 * Gives a TweetComposeActivity its ten dependencies through Dagger's MembersInjector contract.
 * create() wraps the ten Providers in an injector, and injectMembers later calls get() on each
 * Provider and stores the result in the activity. Eight of the values are fields of the compose
 * base class and are written through ComposeActivityBase_MembersInjector's static helpers. The
 * last two are fields of the activity itself and are written by this class's own static helpers.
 * Because get() runs on every injectMembers call, whether two activities share an object depends
 * on how each Provider is scoped.
 */
package com.fennoria.compose;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;
import com.fennoria.timeline_renderer_api.StatusFormatterInterface;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TweetComposeActivity_MembersInjector
    implements MembersInjector<TweetComposeActivity> {
  /**
   * The Providers are kept rather than their values, so no dependency is built until injectMembers
   * runs.
   */
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider;

  public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

  public final Provider<IconProvider> iconProvider;

  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public final Provider<StatusFormatterInterface> statusFormatterProvider;

  public final Provider<UserInfoRepository> userInfoRepositoryProvider;

  public TweetComposeActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<IconProvider> iconProvider, Provider<MainUseCaseProvider> mainUseCaseProvider,
      Provider<StatusFormatterInterface> statusFormatterProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.activityProvider = activityProvider;
    this.accountProvider = accountProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.mediaUrlPresenterProvider = mediaUrlPresenterProvider;
    this.timelineAdapterProvider = timelineAdapterProvider;
    this.iconProvider = iconProvider;
    this.mainUseCaseProvider = mainUseCaseProvider;
    this.statusFormatterProvider = statusFormatterProvider;
    this.userInfoRepositoryProvider = userInfoRepositoryProvider;
  }

  /**
   * Static factory that only forwards its arguments to the constructor, in the same order.
   */
  public static MembersInjector<TweetComposeActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<IconProvider> iconProvider, Provider<MainUseCaseProvider> mainUseCaseProvider,
      Provider<StatusFormatterInterface> statusFormatterProvider,
      Provider<UserInfoRepository> userInfoRepositoryProvider) {
    return new TweetComposeActivity_MembersInjector(sharedUtilProvider, activityProvider, accountProvider, accountRepositoryProvider, mediaUrlPresenterProvider, timelineAdapterProvider, iconProvider, mainUseCaseProvider, statusFormatterProvider, userInfoRepositoryProvider);
  }

  /**
   * Runs after the activity instance exists and before any of its code reads these fields; a null
   * or unset field here means injectMembers was never called.
   */
  @Override
  public void injectMembers(TweetComposeActivity instance) {
    // The base-class fields are set first through the base injector, so the base class's injection
    // logic stays in one place for every compose activity that extends it.
    ComposeActivityBase_MembersInjector.injectSharedUtilProvider(instance, sharedUtilProvider.get());
    ComposeActivityBase_MembersInjector.injectActivityProvider(instance, activityProvider.get());
    ComposeActivityBase_MembersInjector.injectAccountProvider(instance, accountProvider.get());
    ComposeActivityBase_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
    ComposeActivityBase_MembersInjector.injectMediaUrlPresenter(instance, mediaUrlPresenterProvider.get());
    ComposeActivityBase_MembersInjector.injectTimelineAdapterProvider(instance, timelineAdapterProvider.get());
    ComposeActivityBase_MembersInjector.injectIconProvider(instance, iconProvider.get());
    ComposeActivityBase_MembersInjector.injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
    // These two fields are declared on TweetComposeActivity itself, so they are written by this
    // class's helpers rather than the base injector's.
    injectStatusFormatter(instance, statusFormatterProvider.get());
    injectUserInfoRepository(instance, userInfoRepositoryProvider.get());
  }

  /**
   * Public and static so a field can be set on its own without building the whole injector, and it
   * assigns directly with no check on the value.
   */
  public static void injectStatusFormatter(TweetComposeActivity instance,
      StatusFormatterInterface statusFormatter) {
    instance.statusFormatter = statusFormatter;
  }

  public static void injectUserInfoRepository(TweetComposeActivity instance,
      UserInfoRepository userInfoRepository) {
    instance.userInfoRepository = userInfoRepository;
  }
}
