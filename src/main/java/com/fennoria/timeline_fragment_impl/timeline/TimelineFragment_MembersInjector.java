/*
 * Fills thirteen dependency fields of a TimelineFragment. Six of them are set through the static
 * methods of PagerFragmentImpl_MembersInjector, which accept the fragment as a PagerFragmentImpl,
 * and the other seven through this class's own setters. The constructor and create only store the
 * thirteen `a` wrappers. injectMembers calls get on each, in the order the fields are declared,
 * and passes the value to the matching setter. The six base setters are called one by one rather
 * than through the other injector's injectMembers, so a dependency added to that injector is not
 * picked up here on its own.
 */
package com.fennoria.timeline_fragment_impl.timeline;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.db_api.MessageRepository;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl_MembersInjector;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import g.b;

import j.a.a;

public final class TimelineFragment_MembersInjector implements b<TimelineFragment> {
  /**
   * The first six wrappers match the fields of PagerFragmentImpl_MembersInjector one for one and
   * feed its setters.
   */
  public final a<SharedUtilProvider> sharedUtilProvider;

  public final a<ActivityProvider> activityProvider;

  public final a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;

  public final a<AccountRepository> accountRepositoryProvider;

  public final a<AccountProvider> accountProvider;

  public final a<IconProvider> iconProvider;

  /**
   * From here on, the wrappers feed the seven fields that this class's own setters assign.
   */
  public final a<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

  public final a<TabRepository> tabRepositoryProvider;

  public final a<UserInfoRepository> userInfoRepositoryProvider;

  public final a<RawDataRepository> rawDataRepositoryProvider;

  public final a<MessageRepository> messageRepositoryProvider;

  public final a<TimelineAdapterProvider> timelineAdapterProvider;

  public final a<TweetComplementaryDataFetcher> tweetComplementaryDataFetcherProvider;

  /**
   * Stores all thirteen wrappers as given, and none of them is called until injectMembers runs.
   */
  public TimelineFragment_MembersInjector(a<SharedUtilProvider> sharedUtilProvider,
      a<ActivityProvider> activityProvider,
      a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      a<AccountRepository> accountRepositoryProvider,
      a<AccountProvider> accountProvider, a<IconProvider> iconProvider,
      a<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      a<TabRepository> tabRepositoryProvider,
      a<UserInfoRepository> userInfoRepositoryProvider,
      a<RawDataRepository> rawDataRepositoryProvider,
      a<MessageRepository> messageRepositoryProvider,
      a<TimelineAdapterProvider> timelineAdapterProvider,
      a<TweetComplementaryDataFetcher> tweetComplementaryDataFetcherProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.activityProvider = activityProvider;
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.accountProvider = accountProvider;
    this.iconProvider = iconProvider;
    this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
    this.tabRepositoryProvider = tabRepositoryProvider;
    this.userInfoRepositoryProvider = userInfoRepositoryProvider;
    this.rawDataRepositoryProvider = rawDataRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.timelineAdapterProvider = timelineAdapterProvider;
    this.tweetComplementaryDataFetcherProvider = tweetComplementaryDataFetcherProvider;
  }

  /**
   * Static factory with the same thirteen parameters in the same order as the constructor. Every
   * parameter has a distinct type argument, so passing two wrappers in the wrong order fails to
   * compile instead of crossing fields.
   */
  public static b<TimelineFragment> create(
      a<SharedUtilProvider> sharedUtilProvider, a<ActivityProvider> activityProvider,
      a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
      a<AccountRepository> accountRepositoryProvider,
      a<AccountProvider> accountProvider, a<IconProvider> iconProvider,
      a<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      a<TabRepository> tabRepositoryProvider,
      a<UserInfoRepository> userInfoRepositoryProvider,
      a<RawDataRepository> rawDataRepositoryProvider,
      a<MessageRepository> messageRepositoryProvider,
      a<TimelineAdapterProvider> timelineAdapterProvider,
      a<TweetComplementaryDataFetcher> tweetComplementaryDataFetcherProvider) {
    return new TimelineFragment_MembersInjector(sharedUtilProvider, activityProvider, firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider, mediaUrlDispatcherProvider, tabRepositoryProvider, userInfoRepositoryProvider, rawDataRepositoryProvider, messageRepositoryProvider, timelineAdapterProvider, tweetComplementaryDataFetcherProvider);
  }

  @Override
  public void injectMembers(TimelineFragment instance) {
    // The base-class fields come first. Each get runs just before its assignment, so an exception
    // stops injection with only the earlier fields set.
    PagerFragmentImpl_MembersInjector.injectSharedUtilProvider(instance, sharedUtilProvider.get());
    PagerFragmentImpl_MembersInjector.injectActivityProvider(instance, activityProvider.get());
    PagerFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, firebaseAnalyticsProvider.get());
    PagerFragmentImpl_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
    PagerFragmentImpl_MembersInjector.injectAccountProvider(instance, accountProvider.get());
    PagerFragmentImpl_MembersInjector.injectIconProvider(instance, iconProvider.get());
    // Then come the seven fields that only this class sets, still in declaration order.
    injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
    injectTabRepository(instance, tabRepositoryProvider.get());
    injectUserInfoRepository(instance, userInfoRepositoryProvider.get());
    injectRawDataRepository(instance, rawDataRepositoryProvider.get());
    injectMessageRepository(instance, messageRepositoryProvider.get());
    injectTimelineAdapterProvider(instance, timelineAdapterProvider.get());
    injectTweetComplementaryDataFetcher(instance, tweetComplementaryDataFetcherProvider.get());
  }

  public static void injectMediaUrlDispatcher(TimelineFragment instance,
      MediaUrlDispatcherInterface mediaUrlDispatcher) {
    // The value is assigned without any check, so a null from the wrapper ends up in the field as
    // null.
    instance.mediaUrlDispatcher = mediaUrlDispatcher;
  }

  public static void injectTabRepository(TimelineFragment instance, TabRepository tabRepository) {
    instance.tabRepository = tabRepository;
  }

  public static void injectUserInfoRepository(TimelineFragment instance,
      UserInfoRepository userInfoRepository) {
    instance.userInfoRepository = userInfoRepository;
  }

  public static void injectRawDataRepository(TimelineFragment instance,
      RawDataRepository rawDataRepository) {
    instance.rawDataRepository = rawDataRepository;
  }

  public static void injectMessageRepository(TimelineFragment instance,
      MessageRepository messageRepository) {
    instance.messageRepository = messageRepository;
  }

  public static void injectTimelineAdapterProvider(TimelineFragment instance,
      TimelineAdapterProvider timelineAdapterProvider) {
    instance.timelineAdapterProvider = timelineAdapterProvider;
  }

  public static void injectTweetComplementaryDataFetcher(TimelineFragment instance,
      TweetComplementaryDataFetcher tweetComplementaryDataFetcher) {
    // Like the other six setters here, this one is public and static, so a caller can set this one
    // field by itself; doing so overwrites any value set earlier.
    instance.tweetComplementaryDataFetcher = tweetComplementaryDataFetcher;
  }
}
