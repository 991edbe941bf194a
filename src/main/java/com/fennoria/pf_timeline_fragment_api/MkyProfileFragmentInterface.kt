package com.fennoria.pf_timeline_fragment_api;

import androidx.annotation.Nullable;

import misskey4j.entity.User;

public interface MkyProfileFragmentInterface {
    /**
     * May return null, so callers must check before use.
     */
    @Nullable User getUser();
}
