/*
 * Dagger MembersInjector that fills the five dependency fields of a TimelineRendererImpl from
 * providers. injectMembers calls get() on each provider once per call, in a fixed order, and
 * passes each value to a static setter that writes the field directly. The static setters can also
 * be called one at a time with a ready value. They assign fields directly, so those fields must
 * stay visible from this package.
 */
package com.fennoria.timeline_renderer_impl;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.emoji_api.EmojiHelperInterface;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.timeline_renderer_api.StatusFormatterInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimelineRendererImpl_MembersInjector
    implements MembersInjector<TimelineRendererImpl> {
  /**
   * Providers are stored instead of values, so each injectMembers call asks the provider again and
   * gets whatever instance its binding yields.
   */
  public final Provider<StatusFormatterInterface> statusFormatterProvider;

  public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

  public final Provider<EmojiHelperInterface> emojiHelperProvider;

  public final Provider<RawDataRepository> rawDataRepositoryProvider;

  public final Provider<AccountProvider> accountProvider;

  public TimelineRendererImpl_MembersInjector(
      Provider<StatusFormatterInterface> statusFormatterProvider,
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      Provider<EmojiHelperInterface> emojiHelperProvider,
      Provider<RawDataRepository> rawDataRepositoryProvider,
      Provider<AccountProvider> accountProvider) {
    this.statusFormatterProvider = statusFormatterProvider;
    this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
    this.emojiHelperProvider = emojiHelperProvider;
    this.rawDataRepositoryProvider = rawDataRepositoryProvider;
    this.accountProvider = accountProvider;
  }

  /**
   * Static factory with the same effect as the constructor, returned as the MembersInjector
   * interface.
   */
  public static MembersInjector<TimelineRendererImpl> create(
      Provider<StatusFormatterInterface> statusFormatterProvider,
      Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider,
      Provider<EmojiHelperInterface> emojiHelperProvider,
      Provider<RawDataRepository> rawDataRepositoryProvider,
      Provider<AccountProvider> accountProvider) {
    return new TimelineRendererImpl_MembersInjector(
        statusFormatterProvider,
        mediaUrlDispatcherProvider,
        emojiHelperProvider,
        rawDataRepositoryProvider,
        accountProvider);
  }

  @Override
  public void injectMembers(TimelineRendererImpl instance) {
    // Each provider is queried in this order on every call; a provider that throws leaves the
    // fields before it already set.
    injectStatusFormatter(instance, statusFormatterProvider.get());
    injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
    injectEmojiHelper(instance, emojiHelperProvider.get());
    injectRawDataRepository(instance, rawDataRepositoryProvider.get());
    injectAccountProvider(instance, accountProvider.get());
  }

  public static void injectStatusFormatter(
      TimelineRendererImpl instance, StatusFormatterInterface statusFormatter) {
    // Overwrites any value already in the field.
    instance.statusFormatter = statusFormatter;
  }

  public static void injectMediaUrlDispatcher(
      TimelineRendererImpl instance, MediaUrlDispatcherInterface mediaUrlDispatcher) {
    instance.mediaUrlDispatcher = mediaUrlDispatcher;
  }

  public static void injectEmojiHelper(
      TimelineRendererImpl instance, EmojiHelperInterface emojiHelper) {
    instance.emojiHelper = emojiHelper;
  }

  public static void injectRawDataRepository(
      TimelineRendererImpl instance, RawDataRepository rawDataRepository) {
    instance.rawDataRepository = rawDataRepository;
  }

  public static void injectAccountProvider(
      TimelineRendererImpl instance, AccountProvider accountProvider) {
    instance.accountProvider = accountProvider;
  }
}
