/*
 * Dagger members injector that fills a TimelineFragment's injected fields. It keeps one
 * javax.inject Provider per dependency, supplied once through the constructor or create.
 * injectMembers asks each provider for a value with get and assigns it. The first four values go
 * through MyFragmentImpl_MembersInjector's static helpers, and the other six through this class's
 * own static inject methods, which write the fragment's fields directly.
 */
package com.fennoria.timeline_fragment.timeline;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.db_api.MessageRepository;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.db_api.TabRepository;
import com.fennoria.db_api.UserInfoRepository;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.timeline_fragment.MyFragmentImpl_MembersInjector;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimelineFragment_MembersInjector implements MembersInjector<TimelineFragment> {
    public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;
    public final Provider<AccountRepository> accountRepositoryProvider;
    public final Provider<AccountProvider> accountProvider;
    public final Provider<IconProvider> iconProvider;
    public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;
    public final Provider<TabRepository> tabRepositoryProvider;
    public final Provider<UserInfoRepository> userInfoRepositoryProvider;
    public final Provider<RawDataRepository> rawDataRepositoryProvider;
    public final Provider<MessageRepository> messageRepositoryProvider;
    public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

    /**
     * Providers are stored here but not resolved, so building the injector fetches no dependency;
     * values are only obtained when injectMembers runs.
     */
    public TimelineFragment_MembersInjector(Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider, Provider<AccountRepository> accountRepositoryProvider, Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider, Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider, Provider<TabRepository> tabRepositoryProvider, Provider<UserInfoRepository> userInfoRepositoryProvider, Provider<RawDataRepository> rawDataRepositoryProvider, Provider<MessageRepository> messageRepositoryProvider, Provider<TimelineAdapterProvider> timelineAdapterProvider) {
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
    }

    /**
     * Takes the same ten providers in the same order as the constructor; each has a distinct type
     * argument, so a swapped pair fails to compile rather than injecting the wrong object.
     */
    public static MembersInjector<TimelineFragment> create(Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider, Provider<AccountRepository> accountRepositoryProvider, Provider<AccountProvider> accountProvider, Provider<IconProvider> iconProvider, Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider, Provider<TabRepository> tabRepositoryProvider, Provider<UserInfoRepository> userInfoRepositoryProvider, Provider<RawDataRepository> rawDataRepositoryProvider, Provider<MessageRepository> messageRepositoryProvider, Provider<TimelineAdapterProvider> timelineAdapterProvider) {
        return new TimelineFragment_MembersInjector(firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider, mediaUrlDispatcherProvider, tabRepositoryProvider, userInfoRepositoryProvider, rawDataRepositoryProvider, messageRepositoryProvider, timelineAdapterProvider);
    }

    /**
     * Calls get on every provider each time it runs, so a fragment injected twice receives
     * whatever each binding returns on the second call, which for unscoped bindings may be a new
     * object. A provider that throws stops injection partway, leaving the later fields unset.
     */
    public void injectMembers(TimelineFragment instance) {
        // These four fields are assigned through MyFragmentImpl_MembersInjector's helpers, so the
        // assignment logic for them lives in that class and any change to those fields has to be
        // made there.
        MyFragmentImpl_MembersInjector.injectFirebaseAnalytics(instance, this.firebaseAnalyticsProvider.get());
        MyFragmentImpl_MembersInjector.injectAccountRepository(instance, this.accountRepositoryProvider.get());
        MyFragmentImpl_MembersInjector.injectAccountProvider(instance, this.accountProvider.get());
        MyFragmentImpl_MembersInjector.injectIconProvider(instance, this.iconProvider.get());
        // The remaining six are assigned by the static methods below, in the same order as the
        // providers are declared.
        injectMediaUrlDispatcher(instance, this.mediaUrlDispatcherProvider.get());
        injectTabRepository(instance, this.tabRepositoryProvider.get());
        injectUserInfoRepository(instance, this.userInfoRepositoryProvider.get());
        injectRawDataRepository(instance, this.rawDataRepositoryProvider.get());
        injectMessageRepository(instance, this.messageRepositoryProvider.get());
        injectTimelineAdapterProvider(instance, this.timelineAdapterProvider.get());
    }

    /**
     * Writes the field directly, so mediaUrlDispatcher on TimelineFragment must stay visible to
     * this package; making it private breaks this assignment. There is no null check: whatever the
     * provider returned is stored.
     */
    public static void injectMediaUrlDispatcher(TimelineFragment instance, MediaUrlDispatcherInterface mediaUrlDispatcher) {
        instance.mediaUrlDispatcher = mediaUrlDispatcher;
    }

    public static void injectTabRepository(TimelineFragment instance, TabRepository tabRepository) {
        instance.tabRepository = tabRepository;
    }

    public static void injectUserInfoRepository(TimelineFragment instance, UserInfoRepository userInfoRepository) {
        instance.userInfoRepository = userInfoRepository;
    }

    public static void injectRawDataRepository(TimelineFragment instance, RawDataRepository rawDataRepository) {
        instance.rawDataRepository = rawDataRepository;
    }

    public static void injectMessageRepository(TimelineFragment instance, MessageRepository messageRepository) {
        instance.messageRepository = messageRepository;
    }

    /**
     * Same direct-field pattern as the other static inject methods; because they are public and
     * static, a single field can be set without constructing an injector.
     */
    public static void injectTimelineAdapterProvider(TimelineFragment instance, TimelineAdapterProvider timelineAdapterProvider) {
        instance.timelineAdapterProvider = timelineAdapterProvider;
    }
}
