package com.fennoria.core_fediverse.util

import com.fennoria.core.util.SaveFileDisplayNameProvider
import com.fennoria.domain.InstanceName
import com.fennoria.domain_fediverse.createdAtAsDate
import mastodon4j.api.entity.Status
import misskey4j.entity.Note
import java.util.Date

/**
 * Saved-file display names of toots and notes: the author as user@instance (the tab's instance
 * when the author is local to it), the post date and the media's position.
 */
object SaveFileDisplayNameFediverseProvider {
    fun createDisplayNameOfToot(status: Status, instanceName: InstanceName?, index: Int): String {
        val acct = status.account?.acct
        val author = if (acct == null || acct.contains("@") || instanceName == null) acct else "$acct@${instanceName.rawValue}"
        return SaveFileDisplayNameProvider.createDisplayName(status.createdAtAsDate ?: Date(), author, index)
    }

    fun createDisplayNameOfNote(note: Note, instanceName: InstanceName?, index: Int): String {
        val user = note.user
        val author = user?.username?.let { "$it@${user.host ?: instanceName?.rawValue ?: ""}" }
        return SaveFileDisplayNameProvider.createDisplayName(note.createdAtAsDate ?: Date(), author, index)
    }
}
