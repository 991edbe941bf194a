/*
 * Chooses the list index at which a saved item id is restored. An exact id match wins, then the
 * entry whose numeric id is nearest; otherwise the result is -1.
 */
package com.fennoria.pf_core

import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import kotlin.math.abs

object RestorePositionDetector {
    fun findRestorePosition(statusList: LinkedList<ListData>, targetDataId: String, logger: MyLogger): Int {
        // Checked before the list is read, so this yields 0 even for an empty list.
        if (targetDataId == "0") {
            // 「固定ツイート」が保存されていると見なし、既読位置として 0 を返す
            logger.dd("「固定ツイート」が保存されているとみなし、既読位置として 0 を返す")
            return 0
        }
        val index = statusList.indexOfFirst {
            // A pinned StatusListData entry with the same id is skipped, so the ordinary copy is
            // matched.
            it.id == targetDataId && (it !is StatusListData || !it.pinnedTweet)
        }
        logger.dd("index[$index], list[${statusList.size}], target[$targetDataId]")
        if (index != -1) {
            return index
        }

        // ここから再近傍
        logger.dd("一致する場所が見つからなかったので再近傍を探す: $targetDataId")
        val targetNumber = targetDataId.toLongOrNull() ?: 0L
        // When the id is not a positive number, the result is -1, because index is still -1 here.
        if (targetNumber < 1) {
            logger.dd("targetDataId[$targetDataId] が非Longなので再近傍を探せません")
            return index // 今の index を返す
        }
        var nearestIndex = -1
        var nearestDiff = Long.MAX_VALUE
        // Ids that do not parse count as 0, and ties keep the earlier index. Target 105 over ids
        // 110 and 103 gives diffs 5 and 2, so index 1.
        for ((i, item) in statusList.withIndex()) {
            val statusId = item.id
            val diff = abs(targetNumber - (statusId.toLongOrNull() ?: 0L))
            if (diff < nearestDiff) {
                nearestDiff = diff
                nearestIndex = i
            }
        }
        logger.dd("再近傍: nearestIndex[$nearestIndex], nearestDiff[$nearestDiff]")
        return nearestIndex
    }
}
