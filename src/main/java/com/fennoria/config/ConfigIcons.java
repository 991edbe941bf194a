package com.fennoria.config;

import com.fennoria.domain.IconWithColor;

import f.c.a.a.c.a;

public final class ConfigIcons {
    private ConfigIcons() {
    }

    public static final ConfigIcons INSTANCE = new ConfigIcons();

    /**
     * Builds a new IconWithColor on every call, tinted with the DANGER color.
     */
    public final IconWithColor getDatabase() {
        return new IconWithColor(a.DATABASE, ConfigColor.INSTANCE.getDANGER());
    }
}
