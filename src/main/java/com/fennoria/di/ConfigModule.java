/*
 * Supplies the config provider by constructing a new ConfigProviderImpl on each call.
 */
package com.fennoria.di;

import com.fennoria.config_api.ConfigProvider;
import com.fennoria.config_impl.di.ConfigProviderImpl;

public final class ConfigModule {

    public final ConfigProvider provideConfigProvider() {
        return new ConfigProviderImpl();
    }
}
