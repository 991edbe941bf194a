package com.fennoria.domain;

public enum TabKeyValues {
    TIMELINE(new TabKey("timeline")),
    EVENT_DM(new TabKey("event_dm"));

    private final TabKey rawValue;

    TabKeyValues(TabKey rawValue) {
        this.rawValue = rawValue;
    }

    public final TabKey getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        // Yields the key string itself, such as "timeline", not the constant name.
        return rawValue.getValue();
    }
}
