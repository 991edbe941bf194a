/*
 * Fills the five dependency fields of a TimelineRendererImpl from Dagger Provider objects. The
 * constructor and create only store the providers. injectMembers then calls get() on each one and
 * passes the result to a static inject method that writes one field directly, so those fields must
 * be reachable from this package. The static methods can also be called alone to set a single
 * dependency.
 */
package com.fennoria.timeline_renderer;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.emoji_api.EmojiHelperInterface;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.timeline_renderer_api.StatusFormatterInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimelineRendererImpl_MembersInjector implements MembersInjector<TimelineRendererImpl> {
    /**
     * The fields are declared in a different order from the constructor parameters. Assignment is
     * by name, so only the argument order of the constructor and create matters to callers.
     */
    public final Provider<AccountProvider> accountProvider;
    public final Provider<EmojiHelperInterface> emojiHelperProvider;
    public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;
    public final Provider<RawDataRepository> rawDataRepositoryProvider;
    public final Provider<StatusFormatterInterface> statusFormatterProvider;

    /**
     * Stores the providers without calling get(), so no dependency is obtained until injectMembers
     * runs.
     */
    public TimelineRendererImpl_MembersInjector(Provider<StatusFormatterInterface> statusFormatterProvider, Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider, Provider<EmojiHelperInterface> emojiHelperProvider, Provider<RawDataRepository> rawDataRepositoryProvider, Provider<AccountProvider> accountProvider) {
        this.statusFormatterProvider = statusFormatterProvider;
        this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
        this.emojiHelperProvider = emojiHelperProvider;
        this.rawDataRepositoryProvider = rawDataRepositoryProvider;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<TimelineRendererImpl> create(Provider<StatusFormatterInterface> statusFormatterProvider, Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider, Provider<EmojiHelperInterface> emojiHelperProvider, Provider<RawDataRepository> rawDataRepositoryProvider, Provider<AccountProvider> accountProvider) {
        return new TimelineRendererImpl_MembersInjector(statusFormatterProvider, mediaUrlDispatcherProvider, emojiHelperProvider, rawDataRepositoryProvider, accountProvider);
    }

    /**
     * Fetches values in this order: formatter, media dispatcher, emoji helper, repository,
     * account. Whether get() returns a new or a shared object depends on each provider's binding.
     * Every call overwrites the instance's existing field values.
     */
    public void injectMembers(TimelineRendererImpl instance) {
        injectStatusFormatter(instance, this.statusFormatterProvider.get());
        injectMediaUrlDispatcher(instance, this.mediaUrlDispatcherProvider.get());
        injectEmojiHelper(instance, this.emojiHelperProvider.get());
        injectRawDataRepository(instance, this.rawDataRepositoryProvider.get());
        injectAccountProvider(instance, this.accountProvider.get());
    }

    public static void injectStatusFormatter(TimelineRendererImpl instance, StatusFormatterInterface statusFormatter) {
        instance.statusFormatter = statusFormatter;
    }

    public static void injectMediaUrlDispatcher(TimelineRendererImpl instance, MediaUrlDispatcherInterface mediaUrlDispatcher) {
        instance.mediaUrlDispatcher = mediaUrlDispatcher;
    }

    public static void injectEmojiHelper(TimelineRendererImpl instance, EmojiHelperInterface emojiHelper) {
        instance.emojiHelper = emojiHelper;
    }

    public static void injectRawDataRepository(TimelineRendererImpl instance, RawDataRepository rawDataRepository) {
        instance.rawDataRepository = rawDataRepository;
    }

    public static void injectAccountProvider(TimelineRendererImpl instance, AccountProvider accountProvider) {
        instance.accountProvider = accountProvider;
    }
}
