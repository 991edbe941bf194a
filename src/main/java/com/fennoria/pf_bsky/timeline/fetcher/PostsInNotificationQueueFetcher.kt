/*
 * Batches requests to load posts for notification list items. Calls to enqueue collect indexes
 * during a 300 ms wait, then one call loads every queued index plus five neighbours on each side
 * through BlueskyPostsInNotificationFetcher. runningState gates the calls, so only a caller
 * arriving while READY performs the load; other callers just add to the shared queuedIndexes set
 * and return.
 */
package com.fennoria.pf_bsky.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * キューを使ってノーティフィケーションのポスト取得をスマートに実行する
 */
class PostsInNotificationQueueFetcher(private val viewModel: BsTimelineFragmentViewModel) {
    private val logger = viewModel.logger

    enum class State {
        READY,
        WAITING,
        LOADING,
    }

    private var runningState = State.READY
    val queuedIndexes: MutableSet<Int> = mutableSetOf()

    suspend fun enqueue(index: Int) {
        logger.dd { "index[$index] ($runningState, ${queuedIndexes.size})" }
        when (runningState) {
            State.READY -> {
                runningState = State.WAITING
                queuedIndexes.add(index)
                // Other calls arriving during this pause only add their index, so one load covers
                // them all.
                delay(300) // キューが溜まるのを待つ
            }
            State.LOADING, State.WAITING -> {
                queuedIndexes.add(index)
                return
            }
        }
        runningState = State.LOADING
        run {
            val seenObjects = mutableSetOf<Int>()
            seenObjects.addAll(queuedIndexes)
            // Snapshot then clear, so indexes added while loading stay queued for the next run.
            queuedIndexes.clear()
            loadPostsInNotificationsAroundIndexes(seenObjects)
        }
        runningState = State.READY
        if (queuedIndexes.isNotEmpty()) {
            logger.dd { "さらにキューがあるので再実行する(${queuedIndexes.size})" }
            // 再実行を呼び出し元とは非同期にする
            viewModel.viewModelScope.launch {
                // On the READY path the whole remaining set is snapshotted, not just this index.
                enqueue(queuedIndexes.last())
            }
        }
    }

    private suspend fun loadPostsInNotificationsAroundIndexes(indexes: Set<Int>) {
        val listItems = viewModel.listItems

        // 渡されたインデックスの前後一覧も取得対象とする
        val enumeratedIndexes = mutableSetOf<Int>()
        for (index in indexes) {
            val leftIndex = (index - 5).coerceAtLeast(0)
            // For index 3 in a 20-item list the window is 0..8; on an empty list the range is
            // empty.
            val rightIndex = (index + 5).coerceAtMost(listItems.value.size - 1)
            for (i in leftIndex..rightIndex) {
                enumeratedIndexes.add(i)
            }
        }

        logger.dd { "target index (raw): ${indexes.sorted().joinToString(", ")}" }
        logger.dd { "target index (all): ${enumeratedIndexes.sorted().joinToString(", ")}" }

        val targets = listItems.value.filterIndexed { index, _ -> enumeratedIndexes.contains(index) }
        logger.dd { "new request[${targets.size}]" }
        BlueskyPostsInNotificationFetcher(viewModel).loadPostsInNotifications(targets)
    }
}
