package com.fennoria.pf_timeline_fragment_api

import misskey4j.entity.User

interface MkyProfileFragmentInterface {
    /**
     * May be null, so callers must check before use.
     */
    val user: User?
}
