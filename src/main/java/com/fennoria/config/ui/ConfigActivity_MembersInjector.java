/*
 * Fills the sharedUtilProvider field of a ConfigActivity from a Dagger Provider. injectMembers
 * pulls one value from the provider and passes it to the static setter, which is also callable on
 * its own.
 */
package com.fennoria.config.ui;

import com.fennoria.shared_api.SharedUtilProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConfigActivity_MembersInjector implements MembersInjector<ConfigActivity>
{
    public final Provider<SharedUtilProvider> sharedUtilProvider;

    public ConfigActivity_MembersInjector(Provider<SharedUtilProvider> sharedUtilProvider)
    {
        this.sharedUtilProvider = sharedUtilProvider;
    }

    public static MembersInjector<ConfigActivity> create(Provider<SharedUtilProvider> sharedUtilProvider)
    {
        return new ConfigActivity_MembersInjector( sharedUtilProvider);
    }

    public void injectMembers(ConfigActivity instance)
    {
        // get() runs on every injection, so a new activity instance receives whatever the provider
        // yields at that moment.
        injectSharedUtilProvider(instance, sharedUtilProvider.get());
    }

    public static void injectSharedUtilProvider(ConfigActivity instance, SharedUtilProvider sharedUtilProvider)
    {
        instance.sharedUtilProvider = sharedUtilProvider;
    }
}
