/*
 * Merges two lists of per-tab fetch results so that each tab's counts carry over between
 * notifications. The new results keep their order and come first. Earlier results for tabs not in
 * the new list are appended after them. For a tab present in both lists, the counts are summed and
 * every other field is taken from the new result.
 */
package com.fennoria.core.usecase

import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.shared_core.getShortTitle

import jp.quasatro.util.MyLogger

/**
 * 通知用取得結果をタブ単位でマージするユーティリティクラス
 *
 */
class NotificationMerger(private val logger: MyLogger) {

    /**
     * [existingResults]を [newResults]にマージ
     */
    fun mergeFetchResults(
        existingResults: List<AutoUpdaterFetchResult>,
        newResults: List<AutoUpdaterFetchResult>
    ): List<AutoUpdaterFetchResult> {
        val merged = mutableListOf<AutoUpdaterFetchResult>()
        // Starting from newResults means new entries keep their positions; the loop below only
        // replaces entries at known indexes or appends.
        merged.addAll(newResults) // newResultsを基本とし、その後addやsetしていく

        // 新通知に存在するタブを逆引きMapにしておく
        val newResultsMap = newResults.associateBy { it.tabId }

        // 既存通知について
        //   １）新通知に存在するタブなら加算
        //   ２）存在しないなら単純追加
        existingResults.forEach { prev ->
            val current = newResultsMap[prev.tabId]
            // Matching is by tabId only: when both lists hold the same tab, the previous entry is
            // folded into the new one instead of being added again.
            if (current != null) {
                logger.dd("新通知に存在するのでマージする: ${prev.getShortTitle()} : ${prev.insertedCount} + ${current.insertedCount}")
                // すでに追加済みなので加算するだけ
                val index = merged.indexOfFirst { it.tabId == current.tabId }
                // Example: a previous insertedCount of 3 and a new insertedCount of 5 give 8, and
                // notifiableTweetsCount is summed the same way, while rateLimit and the time
                // fields come from the newer fetch.
                merged[index] = AutoUpdaterFetchResult(
                    accountIdWIN = current.accountIdWIN,
                    title = current.title,
                    tabId = current.tabId,
                    insertedCount = prev.insertedCount + current.insertedCount,
                    notifiableTweetsCount = prev.notifiableTweetsCount + current.notifiableTweetsCount,
                    rateLimit = current.rateLimit,
                    fetchTime = current.fetchTime,
                    elapsedTime = current.elapsedTime,
                    fetchStartedAt = current.fetchStartedAt
                )
            } else {
                // A tab absent from the new results keeps its previous entry unchanged and goes
                // after all new entries.
                logger.dd("新通知に存在しないので追加する: ${prev.getShortTitle()} : ${prev.insertedCount}")
                // 単純追加
                merged.add(prev)
            }
        }

        return merged
    }
}
