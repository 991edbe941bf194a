/*
 * Dagger members injector for DisplayConfigFragment. It holds one Provider per dependency, and
 * when injectMembers runs it calls get() on each one and writes the result straight into the
 * fragment's fields through the static inject methods. create is a plain static factory over the
 * constructor. Because the static methods assign those fields from outside the class, the fields
 * on DisplayConfigFragment cannot be private.
 */
package com.fennoria.config.ui;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.shared_api.SharedUtilProvider;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DisplayConfigFragment_MembersInjector implements MembersInjector<DisplayConfigFragment> {
    public final Provider<AccountProvider> accountProvider;

    public final Provider<SharedUtilProvider> sharedUtilProvider;

    public final Provider<TimelineAdapterProvider> timelineAdapterProvider;

    /**
     * The parameter order (shared util, timeline adapter, account) differs from the field
     * declaration order, and create forwards the same order, so callers must match it.
     */
    public DisplayConfigFragment_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider,
            Provider<TimelineAdapterProvider> timelineAdapterProvider, Provider<AccountProvider> accountProvider) {
        this.sharedUtilProvider = sharedUtilProvider;
        this.timelineAdapterProvider = timelineAdapterProvider;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<DisplayConfigFragment> create(Provider<SharedUtilProvider> sharedUtilProvider,
            Provider<TimelineAdapterProvider> timelineAdapterProvider, Provider<AccountProvider> accountProvider) {
        return new DisplayConfigFragment_MembersInjector(sharedUtilProvider, timelineAdapterProvider, accountProvider);
    }

    public static void injectAccountProvider(DisplayConfigFragment instance, AccountProvider accountProvider) {
        instance.accountProvider = accountProvider;
    }

    public static void injectSharedUtilProvider(DisplayConfigFragment instance,
            SharedUtilProvider sharedUtilProvider) {
        instance.sharedUtilProvider = sharedUtilProvider;
    }

    public static void injectTimelineAdapterProvider(DisplayConfigFragment instance,
            TimelineAdapterProvider timelineAdapterProvider) {
        instance.timelineAdapterProvider = timelineAdapterProvider;
    }

    public void injectMembers(DisplayConfigFragment instance) {
        // Each get() is called at injection time in this order, so a Provider that throws leaves
        // the later fields unset.
        injectSharedUtilProvider(instance, this.sharedUtilProvider.get());
        injectTimelineAdapterProvider(instance, this.timelineAdapterProvider.get());
        injectAccountProvider(instance, this.accountProvider.get());
    }
}
