package com.fennoria.db_api.model

import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPEmoji

/**
 * A user as listed in the screen name selection dialogs: filled field by field by the caller.
 * lastMentionedAt is 0 for a user that was never mentioned.
 */
class UserInfo {
    var userId: String = ""
    var screenName: ScreenName? = null
    var name: String = ""
    var emojis: List<TPEmoji> = emptyList()
    var profileUrl: String? = null
    var lastMentionedAt: Long = 0L
    var createdAt: Long = 0L
    var updatedAt: Long = 0L
}
