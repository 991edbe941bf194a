package com.fennoria.core_fediverse.listdata

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_fediverse.FediverseDBCache
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * A Mastodon status row. The status itself stays in the shared cache; when the cache has lost it,
 * it is loaded from the raw data store by id.
 */
class MstStatusListData(
    id: DataId,
    status: Status?,
) : ListData(Type.MST_STATUS, id), KoinComponent {

    constructor(status: Status) : this(DataId(status.id), status)

    init {
        if (status != null) {
            FediverseDBCache.sMstStatusCache.put(this.id, status)
        }
    }

    private val logger: MyLogger by lazy { MyLogger("[MstStatusListData]: ") }

    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    /**
     * Held only in memory (set for the pinned toots pane).
     */
    var pinnedToot = false

    val status: Status?
        get() = FediverseDBCache.sMstStatusCache[id]
            ?: run {
                logger.dd("load from db[$id], caller: ${MyLog.getCallerMethodName()}")
                rawDataRepository.loadMstStatus(id)
            }

    override fun toString(): String {
        return "MstStatusListData(pinnedToot=$pinnedToot, id=$id)"
    }
}
