package com.fennoria.di;

// Comes with config: import com.fennoria.config.di.ConfigProviderImpl;
// Comes with config: import com.fennoria.config_api.ConfigProvider;

/**
 * Holds no state. Every call returns a new ConfigProviderImpl.
 */
public final class ConfigModule {

    // Comes with config:
    // public final ConfigProvider provideConfigProvider() {
    //     return new ConfigProviderImpl();
    // }
}
