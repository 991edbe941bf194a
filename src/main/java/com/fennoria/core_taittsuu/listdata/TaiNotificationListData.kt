/*
 * Wraps a TaiNotification as a TAI_NOTIFICATION list row identified by the notification's id.
 */
package com.fennoria.core_taittsuu.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

import brisatro.entity.TaiNotification

class TaiNotificationListData(
    val notification: TaiNotification
) : ListData(Type.TAI_NOTIFICATION, DataId(notification.id)) {

    /**
     * Always reports 0, whatever the notification id.
     */
    override val idAsLong: Long
        get() = 0

    override fun toString(): String {
        return "TaiNotificationListData(id=$id)"
    }
}
