package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_fediverse.FediverseDBCache
import mastodon4j.api.entity.Notification

/**
 * A Mastodon notification row. The notification stays in the shared cache (the raw data store
 * keeps no notifications; a tab's saved rows are read back into the cache by its loader).
 */
class MstNotificationListData(
    id: DataId,
    notification: Notification?,
) : ListData(Type.MST_NOTIFICATION, id) {

    init {
        if (notification != null) {
            FediverseDBCache.sMstNotificationCache.put(this.id, notification)
        }
    }

    val notification: Notification?
        get() = FediverseDBCache.sMstNotificationCache[id]

    override fun toString(): String {
        return "MstNotificationListData(id=$id)"
    }
}
