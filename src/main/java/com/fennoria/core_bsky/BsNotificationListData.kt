/*
 * Wraps a Bluesky notification as a list entry keyed by the notification's cid. It also stores the
 * notification object in BlueskyDBCache.sBsNotificationCache under that same id, so later lookups
 * by id can find it.
 */
package com.fennoria.core_bsky

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_bsky.BlueskyDBCache
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

class BsNotificationListData : ListData {

    constructor(notification: NotificationListNotificationsNotification) : super(
        Type.BS_NOTIFICATION, DataId(notification.cid)
    ) {
        BlueskyDBCache.sBsNotificationCache.put(id, notification)
    }

    /**
     * Used when only the id is known; a null notification leaves the cache untouched.
     */
    constructor(id: DataId, notification: NotificationListNotificationsNotification?) : super(
        Type.BS_NOTIFICATION, id
    ) {
        if (notification != null) {
            BlueskyDBCache.sBsNotificationCache.put(this.id, notification)
        }
    }

    override val idAsLong: Long
        get() = 0 // Bluesky では notification にidは無い

    override fun toString(): String {
        return "BsNotificationListData(id=$id)"
    }
}
