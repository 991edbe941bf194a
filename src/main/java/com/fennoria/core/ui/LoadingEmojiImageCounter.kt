/*
 * Tracks, per emoji image URL, how many requests are in flight, so only the first one loads and
 * later ones wait. addLoadingImage registers a request, waitUntilLoadedOrTimeout polls until the
 * entry is gone, and delete ends the load for every request on that URL at once.
 */
package com.fennoria.core.ui

import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * 読み込み中の絵文字画像URLごとに、リクエスト数を管理する
 */
object LoadingEmojiImageCounter {

    /**
     * Guarded by its own monitor. An entry exists only while a load is running, and its count
     * includes the first request.
     */
    private val loadingImageUrlCount = hashMapOf<String, Int>()

    private fun isLoading(imageUrl: String): Boolean {
        synchronized(loadingImageUrlCount) {
            return loadingImageUrlCount.containsKey(imageUrl)
        }
    }

    /**
     * 画像読み込みを開始
     *
     * @return true:既に読み込み中(カウントを加算した) false:新規に読み込みを開始した
     */
    fun addLoadingImage(imageUrl: String): Boolean {
        synchronized(loadingImageUrlCount) {
            return if (!loadingImageUrlCount.containsKey(imageUrl)) {
                loadingImageUrlCount[imageUrl] = 1

                false

            } else {
                // 同じ画像URLに対するリクエストをブロックキューに積む
                loadingImageUrlCount[imageUrl] = loadingImageUrlCount[imageUrl]!! + 1

                true
            }
        }
    }

    fun delete(imageUrl: String) {
        synchronized(loadingImageUrlCount) {
            loadingImageUrlCount.remove(imageUrl)
        }
    }

    val loadingImageUrlCountSize: Int
        get() = loadingImageUrlCount.size

    /**
     * 同じ画像URLに対するリクエストでキューに積んだ数を返す
     */
    fun queueCount(imageUrl: String): Int {
        synchronized(loadingImageUrlCount) {
            return loadingImageUrlCount[imageUrl] ?: 0
        }
    }

    /**
     * 先行するリクエストのロードが完了するまで待機する
     *
     * @return true:待機完了, false:待機失敗（アイテムが読み込み完了にならずタイムアウト）
     */
    suspend fun waitUntilLoadedOrTimeout(imageUrlForWaiting: String): Boolean {

        val start = System.currentTimeMillis()

        while (isLoading(imageUrlForWaiting)) {
            // 更新待ち
            val delay = Random.nextLong(200L, 300L)
            delay(delay)
            // The check runs after each sleep, so a wait can last up to about 3.3 s. On timeout
            // the entry is removed, which also lets other waiters on the same URL end their loop.
            if (System.currentTimeMillis() - start > 3000L) {
                // タイムアウト
                delete(imageUrlForWaiting)
                return false
            }
        }
        return true
    }
}
