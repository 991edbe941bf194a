/*
 * Gives a ConfigFragmentBase its IconProvider by pulling one value from a Dagger Provider each
 * time injectMembers runs. The static injectIconProvider does the actual field write.
 */
package com.fennoria.config.ui;

import com.fennoria.icon_api.di.IconProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConfigFragmentBase_MembersInjector implements MembersInjector<ConfigFragmentBase> {
    public final Provider<IconProvider> iconProvider;

    public ConfigFragmentBase_MembersInjector(Provider<IconProvider> provider) {
        this.iconProvider = provider;
    }

    public static MembersInjector<ConfigFragmentBase> create(Provider<IconProvider> provider) {
        return new ConfigFragmentBase_MembersInjector(provider);
    }

    public void injectMembers(ConfigFragmentBase configFragmentBase) {
        injectIconProvider(configFragmentBase, this.iconProvider.get());
    }

    public static void injectIconProvider(ConfigFragmentBase configFragmentBase, IconProvider iconProvider) {
        // The field is written directly, so it must be at least package-visible in
        // ConfigFragmentBase.
        configFragmentBase.iconProvider = iconProvider;
    }
}
