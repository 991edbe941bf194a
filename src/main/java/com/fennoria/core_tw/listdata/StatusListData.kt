/*
 * Wraps a tweet id as a TW_STATUS list row and resolves the Status lazily: constructors seed the
 * shared in-memory status cache, and the status getter reads that cache first, falling back to the
 * raw data repository. The pinnedTweet flag can be set in a chained style after construction.
 */
package com.fennoria.core_tw.listdata

import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_tw.TwitterDBCache
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status

class StatusListData : ListData, KoinComponent {

    override var pinnedTweet: Boolean = false

    /**
     * Returns this so the flag can be set inline, for example
     * StatusListData(status).pinnedTweet(true).
     */
    fun pinnedTweet(pinnedTweet: Boolean): StatusListData {
        this.pinnedTweet = pinnedTweet
        return this
    }

    /**
     * Both this delegate and logger are lazy, so logger is built on first repository use, after
     * construction, even though it is declared later.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    val status: Status?
        get() {
            val status: Status? = TwitterDBCache.sStatusCache.get(idAsLong)               // キャッシュから
            if (status != null) {
                return status
            }
            logger.dd { "load from db[" + id + "], caller: " + MyLog.callerMethodName }
            return rawDataRepository.loadStatus(logger, idAsLong)
        }

    constructor(status: Status) : super(ListData.Type.TW_STATUS, DataId(status.id)) {
        TwitterDBCache.sStatusCache.put(status.id, status)             // メモリキャッシュ
    }

    constructor(statusId: Long, status: Status?) : super(ListData.Type.TW_STATUS, DataId(statusId)) {
        if (status != null) {
            TwitterDBCache.sStatusCache.put(status.id, status)          // メモリキャッシュ
        }
    }

    override fun toString(): String {
        return "StatusListData(statusId=$id, pinnedTweet=$pinnedTweet)"
    }

    private val logger: MyLogger by lazy { MyLogger("[StatusListData]: ") }
}
