package com.fennoria.di;

import com.fennoria.config.di.ConfigProviderImpl;
import com.fennoria.config_api.ConfigProvider;

/**
 * Holds no state. Every call returns a new ConfigProviderImpl.
 */
public final class ConfigModule {

    public final ConfigProvider provideConfigProvider() {
        return new ConfigProviderImpl();
    }
}
