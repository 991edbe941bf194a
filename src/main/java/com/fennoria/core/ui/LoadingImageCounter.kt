/*
 * Tracks image URLs with a download in progress, counting requests per URL. A caller that gets
 * false from addLoadingImage should download, then call delete whether it succeeds or fails. A
 * caller that gets true can use waitUntilLoadedOrTimeout instead. All access to the map is
 * synchronized on the map itself.
 */
package com.fennoria.core.ui

import kotlin.random.Random

object LoadingImageCounter {
    private val loadingImageUrlCount = HashMap<String, Int>()

    suspend fun waitUntilLoadedOrTimeout(imageUrl: String): Boolean {
        // 画像DL中ならタイムアウトまで待つ
        var isTimeout = false
        val beginTime = System.currentTimeMillis()
        while (isLoading(imageUrl)) {
            // A random 50 to 99 ms sleep staggers the polling of several waiters.
            val waitingMSec = Random.nextLong(50, 100)

            kotlinx.coroutines.delay(waitingMSec)

            // Time is checked only after each sleep, so a wait can overrun 1000 ms by up to about
            // 99 ms.
            if ((System.currentTimeMillis() - beginTime) > 1000) {
                // timeout -> error target
                isTimeout = true
                break
            }
        }
        if (isTimeout) {
            // タイムアウトした場合、データ残っていたら消しておく
            delete(imageUrl)
        }

        val found = !isTimeout
        return found
    }

    private fun isLoading(imageUrl: String): Boolean {
        synchronized(loadingImageUrlCount) {
            return loadingImageUrlCount.containsKey(imageUrl)
        }
    }

    fun addLoadingImage(imageUrl: String): Boolean {
        var queued = false
        synchronized(loadingImageUrlCount) {
            if (loadingImageUrlCount.containsKey(imageUrl)) {
                queued = true // キューに登録済み、DL中の可能性あり、とみなす
                val count = loadingImageUrlCount[imageUrl]!! + 1
                loadingImageUrlCount[imageUrl] = count
            } else {
                queued = false // チャレンジしていいよ、とみなす
                val count = 1
                loadingImageUrlCount[imageUrl] = count
            }
        }
        return queued
    }

    fun delete(imageUrl: String) {
        synchronized(loadingImageUrlCount) {

            // 削除した時点で成功だろうが失敗だろうが終わったものとみなす
            loadingImageUrlCount.remove(imageUrl)
        }
    }

    fun queueCount(imageUrl: String): Int {
        synchronized(loadingImageUrlCount) {
            return loadingImageUrlCount[imageUrl] ?: 0
        }
    }
}
