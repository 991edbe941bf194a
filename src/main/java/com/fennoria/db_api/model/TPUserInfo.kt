package com.fennoria.db_api.model

import com.fennoria.domain.InstanceName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPEmoji

/**
 * A Mastodon/Misskey user as listed in the user selection dialogs. fullAcct is "user@host".
 */
class TPUserInfo {
    var userId: String = ""
    var fullAcct: String = ""
    var name: String = ""
    var emojis: List<TPEmoji> = emptyList()
    var profileUrl: String? = null
    var lastMentionedAt: Long = 0L
    var createdAt: Long = 0L
    var updatedAt: Long = 0L

    /**
     * fullAcct split at its last '@' into the user part and the host part.
     */
    val fullAcctAsScreenNameWIN: ScreenNameWIN
        get() = ScreenNameWIN.of(fullAcct.substringBeforeLast('@'), fullAcct.substringAfterLast('@', ""))
}
