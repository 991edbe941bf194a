package com.fennoria.pf_timeline_fragment_api

import android.content.Context
import twitter4j.User

interface MessageTimelineFragmentInterface {
    /**
     * Looks up the user with this id, loading it if not yet held; null when it cannot be had.
     */
    fun getOrLoadUser(context: Context, userId: Long): User?
}
