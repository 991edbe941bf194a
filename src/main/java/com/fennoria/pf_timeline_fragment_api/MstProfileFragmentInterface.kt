package com.fennoria.pf_timeline_fragment_api

import mastodon4j.api.entity.Account

interface MstProfileFragmentInterface {
    /**
     * May be null, so callers must check before use.
     */
    val user: Account?
}
