package com.fennoria.pf_api

import com.fennoria.domain.UserWrap

interface ProfileFragmentInterface {
    /**
     * The user shown on this profile page, or null before it is loaded.
     */
    fun getUserWrap(): UserWrap?
}
