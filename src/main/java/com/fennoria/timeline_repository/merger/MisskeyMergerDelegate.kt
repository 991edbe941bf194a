/*
 * Keeps two-way maps between Misskey string ids and the Long ids used by the generic merger, and
 * builds Misskey pagers from them. collectIdConversionMaps must run before makeMkyPager or any map
 * lookup, since both read only what it registered; the maps live in one instance and a later entry
 * overwrites an earlier one with the same key.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.core_fediverse.MisskeyIdConverter
import com.fennoria.db_api.listdata.MkyPagerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_fediverse.MkyPager
import jp.quasatro.util.MyLogger
import java.util.LinkedList

class MisskeyMergerDelegate(private val logger: MyLogger) {

    val misskeyIdToLongIdMap = HashMap<String, Long>()
    private val longIdToMisskeyIdMap = HashMap<Long, String>()

    val misskeyIdConverter = MisskeyIdConverter(logger)

    /**
     * Registers the ids of existing entries accepted by targetListDataChecker and every id in
     * resultIds, so old and new items both convert either way during one merge.
     */
    fun collectIdConversionMaps(
        statusList: LinkedList<ListData>,
        resultIds: List<String>,
        targetListDataChecker: (ListData) -> Boolean
    ) {
        // MisskeyのIDからDataIdに変換するためのマップを作成
        // 既存データ
        statusList.forEach { listData ->
            if (targetListDataChecker(listData)) {
                val misskeyId = listData.id
                val longId = misskeyIdConverter.misskeyIdToLongId(misskeyId)
                misskeyIdToLongIdMap[misskeyId] = longId
                longIdToMisskeyIdMap[longId] = misskeyId
            }
        }
        // 新規データ
        resultIds.forEach { misskeyId ->
            val longId = misskeyIdConverter.misskeyIdToLongId(misskeyId)
            logger.dd { "misskeyIdToLongIdMap(2): $misskeyId -> $longId" }
            misskeyIdToLongIdMap[misskeyId] = longId
            longIdToMisskeyIdMap[longId] = misskeyId
        }
        logger.dd { "既存データ[${statusList.size}], 新規データ[${resultIds.size}], DataId/LongId の相互変換マップ[toLongId=${misskeyIdToLongIdMap.size}, toMisskeyId=${longIdToMisskeyIdMap.size}]" }
    }

    /**
     * Returns null when lastItemId was never registered, so no pager is added; otherwise the new
     * pager keeps the given pager's limit, pages back from the last item's Misskey id, and gets
     * its own list id derived from that id.
     */
    fun makeMkyPager(lastItemId: Long, pager: MkyPager): MkyPagerListData? {
        // untilId 用の ID 取得
        val previousId = longIdToMisskeyIdMap[lastItemId] // lastItem(ListData).id -> misskeyId
            ?: run {
                logger.ee("untilId が見つからないので続行不能。ページャを作らない。(lastItemId=${lastItemId})")
                return null
            }
        logger.dd { "ページャの untilId=$previousId, from lastItemId=$lastItemId" }

        val nextPager = MkyPager(pager.limit, untilId = previousId)
        // さかのぼり用の ID に変換する
        val converted = misskeyIdConverter.makePreviousMisskeyId(previousId)
        val nextPagerListId = DataId(converted)
        logger.dd { "ページャのid=$nextPagerListId" }
        return MkyPagerListData(nextPager, nextPagerListId)
    }
}
