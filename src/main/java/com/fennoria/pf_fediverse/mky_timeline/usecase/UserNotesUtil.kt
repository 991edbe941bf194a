/*
 * Hands muted-user handling for Misskey notes to UserTootsUtil on the same fragment and returns
 * its Boolean unchanged.
 */
package com.fennoria.pf_fediverse.mky_timeline.usecase

import com.fennoria.pf_fediverse.mst_timeline.usecase.UserTootsUtil
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment

class UserNotesUtil(private val f: LegacyTimelineFragment) {
    fun treatMutedUser(): Boolean {
        return UserTootsUtil(f).treatMutedUser()
    }
}
