/*
 * Adapts Bluesky notifications to BlueskyMergerDelegate. Rows of type BS_NOTIFICATION are matched
 * by cid, and each new notification becomes a BsNotificationListData. The delegate removes the
 * requesting pager row, replaces matching rows, inserts the rest and may add a pager row for the
 * next cursor.
 */
package com.fennoria.timeline_repository.merger

import android.content.Context
import com.fennoria.core.repository.MergeResult
import com.fennoria.core_bsky.BsNotificationListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain_bsky.BsPager
import jp.quasatro.util.MyLogger
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * Merges one page of Bluesky notifications into statusList (rows keyed by the notification's cid),
 * changing that list in place.
 */
class BlueskyNotificationMerger(private val logger: MyLogger) {
    @Suppress("UNUSED_PARAMETER")
    fun merge(
        statusList: MutableList<ListData>,
        cursor: String?,
        pager: BsPager,
        newList: List<NotificationListNotificationsNotification>,
        paneInfo: PaneInfo,
        context: Context,
    ): MergeResult<NotificationListNotificationsNotification> {
        // A new delegate is made on each call and is bound to this statusList only for this one
        // merge.
        return BlueskyMergerDelegate<NotificationListNotificationsNotification>(
            logger,
            statusList,
            ListData.Type.BS_NOTIFICATION,
            keyOf = { it.cid },
            toListData = { BsNotificationListData(it) },
        ).merge(cursor, pager, newList)
    }
}
