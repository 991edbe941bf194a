package com.fennoria.pf_timeline_fragment_api

import twitter4j.User

interface TwProfileFragmentInterface {
    /**
     * May be null, so callers must check before use.
     */
    val user: User?
}
