/*
 * Injects six dependencies into a TrendListFragment through the static injectors of
 * MyFragmentImpl_MembersInjector. It holds one supplier per dependency, and injectMembers calls
 * get() on each in turn and passes the value to the matching injector. Values are read only when
 * injectMembers runs, not when the injector is built, so one injector can serve several fragments.
 */
package com.fennoria.timeline_fragment_impl.trend;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.shared_api.ActivityProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_fragment_impl.MyFragmentImpl_MembersInjector;

import g.b;

import j.a.a;

public final class TrendListFragment_MembersInjector implements b<TrendListFragment> {
    public final a<ActivityProvider> activityProvider;
    public final a<AccountProvider> accountProvider;
    public final a<AccountRepository> accountRepositoryProvider;
    public final a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider;
    public final a<IconProvider> iconProvider;
    public final a<SharedUtilProvider> sharedUtilProvider;

    /**
     * Parameters come in the same order as create and injectMembers use (shared util, activity,
     * analytics, account repository, account, icon), which differs from the order the fields are
     * declared in.
     */
    public TrendListFragment_MembersInjector(a<SharedUtilProvider> sharedUtilProvider, a<ActivityProvider> activityProvider, a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider, a<AccountRepository> accountRepositoryProvider, a<AccountProvider> accountProvider, a<IconProvider> iconProvider) {
        this.sharedUtilProvider = sharedUtilProvider;
        this.activityProvider = activityProvider;
        this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
        this.accountRepositoryProvider = accountRepositoryProvider;
        this.accountProvider = accountProvider;
        this.iconProvider = iconProvider;
    }

    /**
     * Static factory that passes its arguments straight to the constructor in the same order and
     * returns the injector as its interface type b.
     */
    public static b<TrendListFragment> create(a<SharedUtilProvider> sharedUtilProvider, a<ActivityProvider> activityProvider, a<FirebaseAnalyticsCompat> firebaseAnalyticsProvider, a<AccountRepository> accountRepositoryProvider, a<AccountProvider> accountProvider, a<IconProvider> iconProvider) {
        return new TrendListFragment_MembersInjector(sharedUtilProvider, activityProvider, firebaseAnalyticsProvider, accountRepositoryProvider, accountProvider, iconProvider);
    }

    @Override // g.b
    public void injectMembers(TrendListFragment trendListFragment) {
        // Each get() is called here, once per injectMembers call, so the fragment receives
        // whatever the supplier yields at that moment.
        MyFragmentImpl_MembersInjector.injectSharedUtilProvider(trendListFragment, this.sharedUtilProvider.get());
        MyFragmentImpl_MembersInjector.injectActivityProvider(trendListFragment, this.activityProvider.get());
        MyFragmentImpl_MembersInjector.injectFirebaseAnalytics(trendListFragment, this.firebaseAnalyticsProvider.get());
        MyFragmentImpl_MembersInjector.injectAccountRepository(trendListFragment, this.accountRepositoryProvider.get());
        MyFragmentImpl_MembersInjector.injectAccountProvider(trendListFragment, this.accountProvider.get());
        MyFragmentImpl_MembersInjector.injectIconProvider(trendListFragment, this.iconProvider.get());
    }
}
