/*
 * Fills eight dependency fields of a ComposeActivityBase from stored Providers. The constructor or
 * create keeps the Providers. Each injectMembers call asks every Provider for a value with get()
 * and passes it to the matching public static setter, in field-declaration order.
 * MessageComposeActivity_MembersInjector calls the same static setters, so they write these base
 * fields for both activities.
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

public final class ComposeActivityBase_MembersInjector implements MembersInjector<ComposeActivityBase> {
  /**
   * Each Provider is held unchanged and read only inside injectMembers, so values are fetched at
   * each injection, not at construction.
   */
  public final Provider<SharedUtilProvider> sharedUtilProvider;

  public final Provider<ActivityProvider> activityProvider;

  public final Provider<AccountProvider> accountProvider;

  public final Provider<AccountRepository> accountRepositoryProvider;

  public final Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider;

  public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

  public final Provider<IconProvider> iconProvider;

  public final Provider<MainUseCaseProvider> mainUseCaseProvider;

  /**
   * No argument is checked for null here, so a null Provider fails only when injectMembers calls
   * get() on it.
   */
  public ComposeActivityBase_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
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
   * A factory equivalent to the constructor, typed as the MembersInjector interface.
   */
  public static MembersInjector<ComposeActivityBase> create(
      Provider<SharedUtilProvider> sharedUtilProvider,
      Provider<ActivityProvider> activityProvider, Provider<AccountProvider> accountProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<MediaUrlPresenterInterface> mediaUrlPresenterProvider,
      Provider<TimelineAdapterProvider> timelineAdapterProvider,
      Provider<IconProvider> iconProvider, Provider<MainUseCaseProvider> mainUseCaseProvider) {
    return new ComposeActivityBase_MembersInjector(sharedUtilProvider, activityProvider, accountProvider, accountRepositoryProvider, mediaUrlPresenterProvider, timelineAdapterProvider, iconProvider, mainUseCaseProvider);
  }

  @Override
  public void injectMembers(ComposeActivityBase instance) {
    // The setters run one after another. If any get() throws, the fields after it stay unset while
    // the earlier ones keep their new values.
    injectSharedUtilProvider(instance, sharedUtilProvider.get());
    injectActivityProvider(instance, activityProvider.get());
    injectAccountProvider(instance, accountProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectMediaUrlPresenter(instance, mediaUrlPresenterProvider.get());
    injectTimelineAdapterProvider(instance, timelineAdapterProvider.get());
    injectIconProvider(instance, iconProvider.get());
    injectMainUseCaseProvider(instance, mainUseCaseProvider.get());
  }

  /**
   * Each setter writes one field directly, so the fields must be visible from this package. The
   * setters take a value rather than a Provider, and each overwrites any earlier value.
   */
  public static void injectSharedUtilProvider(ComposeActivityBase instance,
      SharedUtilProvider sharedUtilProvider) {
    instance.sharedUtilProvider = sharedUtilProvider;
  }

  public static void injectActivityProvider(ComposeActivityBase instance,
      ActivityProvider activityProvider) {
    instance.activityProvider = activityProvider;
  }

  public static void injectAccountProvider(ComposeActivityBase instance,
      AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }

  /**
   * The name drops the word Provider: it fills accountRepository with the value from
   * accountRepositoryProvider.
   */
  public static void injectAccountRepository(ComposeActivityBase instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  /**
   * Likewise, it fills mediaUrlPresenter with the value from mediaUrlPresenterProvider.
   */
  public static void injectMediaUrlPresenter(ComposeActivityBase instance,
      MediaUrlPresenterInterface mediaUrlPresenter) {
    instance.mediaUrlPresenter = mediaUrlPresenter;
  }

  public static void injectTimelineAdapterProvider(ComposeActivityBase instance,
      TimelineAdapterProvider timelineAdapterProvider) {
    instance.timelineAdapterProvider = timelineAdapterProvider;
  }

  public static void injectIconProvider(ComposeActivityBase instance,
      IconProvider iconProvider) {
    instance.iconProvider = iconProvider;
  }

  /**
   * This setter is last in the injection order, so the field is set only when all seven earlier
   * get() calls succeed.
   */
  public static void injectMainUseCaseProvider(ComposeActivityBase instance,
      MainUseCaseProvider mainUseCaseProvider) {
    instance.mainUseCaseProvider = mainUseCaseProvider;
  }
}
