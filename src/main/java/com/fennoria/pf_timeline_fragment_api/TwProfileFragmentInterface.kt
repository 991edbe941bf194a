package com.fennoria.pf_timeline_fragment_api;

import androidx.annotation.Nullable;

import twitter4j.User;

public interface TwProfileFragmentInterface {
    /**
     * May return null, so callers must check before use.
     */
    @Nullable User getUser();
}
