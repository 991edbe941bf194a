/*
 * Delegates muted-user handling to UserTootsUtil, built on the same fragment, and returns its
 * Boolean unchanged.
 */
package com.fennoria.pf_mky_timeline_fragment.usecase

import com.fennoria.pf_mst_timeline_fragment.usecase.UserTootsUtil
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment

class UserNotesUtil(private val f: TimelineFragment) {
    fun treatMutedUser(): Boolean {
        return UserTootsUtil(f).treatMutedUser()
    }
}
