/*
 * Dagger members injector for MyFragmentImpl. It holds four Providers, and injectMembers takes one
 * value from each and assigns it to the matching field of the fragment. The static inject methods
 * each set a single field, so they can also be called one at a time. The fields they write must be
 * reachable from this package.
 */
package com.fennoria.timeline_fragment;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.icon_api.di.IconProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Each provider is asked for a value on every injectMembers call; whether that value is new or
 * shared depends on how its binding is scoped.
 */
public final class MyFragmentImpl_MembersInjector implements MembersInjector<MyFragmentImpl> {
    public final Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;
    public final Provider<AccountRepository> accountRepositoryProvider;
    public final Provider<AccountProvider> accountProvider;
    public final Provider<IconProvider> iconProvider;

    public MyFragmentImpl_MembersInjector(Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
        Provider<AccountRepository> accountRepositoryProvider,
        Provider<AccountProvider> accountProvider,
        Provider<IconProvider> iconProvider) {
        this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
        this.accountRepositoryProvider = accountRepositoryProvider;
        this.accountProvider = accountProvider;
        this.iconProvider = iconProvider;
    }

    /**
     * Static factory that does the same as the constructor and returns the injector as the
     * MembersInjector interface.
     */
    public static MembersInjector<MyFragmentImpl> create(
        Provider<FirebaseAnalyticsCompat> firebaseAnalyticsProvider,
        Provider<AccountRepository> accountRepositoryProvider,
        Provider<AccountProvider> accountProvider,
        Provider<IconProvider> iconProvider) {
        return new MyFragmentImpl_MembersInjector(firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider);
    }

    /**
     * Assignment order is analytics, account repository, account provider, then icon provider,
     * each through its own static setter.
     */
    @Override
    public void injectMembers(MyFragmentImpl instance) {
        injectFirebaseAnalytics(instance, firebaseAnalyticsProvider.get());
        injectAccountRepository(instance, accountRepositoryProvider.get());
        injectAccountProvider(instance, accountProvider.get());
        injectIconProvider(instance, iconProvider.get());
    }

    /**
     * Writes the field directly, so it must not be private in MyFragmentImpl.
     */
    public static void injectFirebaseAnalytics(MyFragmentImpl instance, FirebaseAnalyticsCompat firebaseAnalytics) {
        instance.firebaseAnalytics = firebaseAnalytics;
    }

    public static void injectAccountRepository(MyFragmentImpl instance, AccountRepository accountRepository) {
        instance.accountRepository = accountRepository;
    }

    public static void injectAccountProvider(MyFragmentImpl instance, AccountProvider accountProvider) {
        instance.accountProvider = accountProvider;
    }

    public static void injectIconProvider(MyFragmentImpl instance, IconProvider iconProvider) {
        instance.iconProvider = iconProvider;
    }
}
