/*
 * Injects the same eight dependencies as ComposeActivityBase_MembersInjector into a
 * MessageComposeActivity. It keeps its own Providers, and injectMembers fetches each value with
 * get() and hands it to the base injector's static setters. Every field it sets is one the base
 * setters write, and nothing specific to MessageComposeActivity is injected.
 */
package com.fennoria.compose;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_fragment_api.MediaUrlPresenterInterface;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import g.MembersInjector;

import j.a.Provider;

public final class MessageComposeActivity_MembersInjector implements MembersInjector<MessageComposeActivity> {
  /**
   * Held as given and read only during injectMembers. The constructor and create do no null
   * checks, so a null Provider fails at injection.
   */
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider;

  public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

  public final Provider<IconProvider> iconProvider;

  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  public MessageComposeActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<IconProvider> iconProvider, Provider<MainUseCaseProvider> mainUseCaseProvider) {
    this.sharedUtilProvider = sharedUtilProvider;
    this.activityProvider = activityProvider;
    this.accountProvider = accountProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.mediaUrlPresenterProvider = mediaUrlPresenterProvider;
    this.timelineAdapterProvider = timelineAdapterProvider;
    this.iconProvider = iconProvider;
    this.mainUseCaseProvider = mainUseCaseProvider;
  }

  /**
   * Takes the same parameter order as the constructor and as
   * ComposeActivityBase_MembersInjector.create.
   */
  public static MembersInjector<MessageComposeActivity> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<IconProvider> iconProvider, Provider<MainUseCaseProvider> mainUseCaseProvider) {
    // Returns a new injector on each call; no instance is kept.
    return new MessageComposeActivity_MembersInjector(sharedUtilProvider, activityProvider, accountProvider, accountRepositoryProvider, mediaUrlPresenterProvider, timelineAdapterProvider, iconProvider, mainUseCaseProvider);
  }

  @Override
  public void injectMembers(MessageComposeActivity instance) {
    // Calling the base setters keeps the field names in one place. A MessageComposeActivity is
    // passed where a ComposeActivityBase is expected.
    ComposeActivityBase_MembersInjector.injectSharedUtilProvider(instance, sharedUtilProvider.get());
    ComposeActivityBase_MembersInjector.injectActivityProvider(instance, activityProvider.get());
    ComposeActivityBase_MembersInjector.injectAccountProvider(instance, accountProvider.get());
    // Fetched from accountRepositoryProvider but written to the accountRepository field.
    ComposeActivityBase_MembersInjector.injectAccountRepository(instance, accountRepositoryProvider.get());
    ComposeActivityBase_MembersInjector.injectMediaUrlPresenter(instance, mediaUrlPresenterProvider.get());
    ComposeActivityBase_MembersInjector.injectTimelineAdapterProvider(instance, timelineAdapterProvider.get());
    ComposeActivityBase_MembersInjector.injectIconProvider(instance, iconProvider.get());
    // The order matches the base injector, so if an earlier get() throws, later fields such as
    // this one stay unset.
    ComposeActivityBase_MembersInjector.injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }
}
