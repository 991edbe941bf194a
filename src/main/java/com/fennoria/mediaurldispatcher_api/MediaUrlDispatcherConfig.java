/*
 * Singleton holder for one config value that decides whether Twitter media URLs use https. It
 * defaults to true under the key "UseTwitterMediaURLHttps". The value lives in a static field, so
 * the setter replaces it for every caller of INSTANCE.
 */
package com.fennoria.mediaurldispatcher_api;

import com.fennoria.common.util.ConfigValue;

public final class MediaUrlDispatcherConfig {
    private MediaUrlDispatcherConfig() {}

    public static final MediaUrlDispatcherConfig INSTANCE = new MediaUrlDispatcherConfig();

    /**
     * Twitter のメディア URL に https を使うかどうか
     */
    private static ConfigValue<Boolean> useTwitterMediaURLHttps =
            new ConfigValue<>(true, "UseTwitterMediaURLHttps");

    public final ConfigValue<Boolean> getUseTwitterMediaURLHttps() {
        return useTwitterMediaURLHttps;
    }
    public final void setUseTwitterMediaURLHttps(ConfigValue<Boolean> set) {
        useTwitterMediaURLHttps = set;
    }
}
