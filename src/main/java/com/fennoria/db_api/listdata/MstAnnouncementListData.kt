/*
 * Wraps a Mastodon announcement as MST_ANNOUNCEMENT list data keyed by its id, with toString
 * printing the whole announcement.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.model.DataId
import mastodon4j.api.entity.Announcement
import org.koin.core.component.KoinComponent

class MstAnnouncementListData(
    val announcement: Announcement
) : ListData(Type.MST_ANNOUNCEMENT, DataId(announcement.id)), KoinComponent {

    override fun toString(): String {
        return "MstAnnouncementListData(announcement=$announcement)"
    }
}
