/*
 * Wraps each twitter4j call to time it, record it as the last request and keep the latest
 * RateLimitStatus, logging both per call. withProfile and withProfileRateLimit differ only in
 * whether the rate limit is stored, and both go through withProfileRateLimitIn. The stored fields
 * are read back through getElapsedTimeOfLastRequest, elapsedTimeSinceLastRequest and
 * lastRateLimit.
 */
package com.fennoria.core_tw

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_api.SharedRateLimit
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.RateLimitStatus
import twitter4j.TwitterException
import twitter4j.TwitterResponse

class LastTwitterRequestDelegate(private val logger: MyLogger) : LastRequestDelegate(), KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime: Long = 0
    private var mLastRequestElapsedTimeSavedAt: Long = 0
    override var autoUpdateMode: Boolean = false

    private var lastRateLimitStatus: RateLimitStatus? = null

    /**
     * Adds to the recorded time rather than replacing it; the next withProfile* call with
     * updateLastRequest set overwrites the sum.
     */
    fun appendElapsedTime(elapsedTime: Long) {
        mLastRequestElapsedTime += elapsedTime
    }

    /**
     * Null while no positive time has been recorded, which includes the time before the first
     * tracked request.
     */
    override fun getElapsedTimeOfLastRequest(): Long? {
        return if (mLastRequestElapsedTime > 0) {
            mLastRequestElapsedTime
        } else {
            null
        }
    }
    /**
     * Before any tracked request the saved time is 0, so this returns the whole current epoch time
     * in milliseconds.
     */
    override val elapsedTimeSinceLastRequest: Long
        get() = System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt

    // twitter4j呼び出しを共通処理するためのヘルパ関数
    //
    // - 共通処理はコールバック関数に渡す
    // - コールバック処理の戻り値がTwitterResponseならそこからRateLimit情報を取得して保存する。そうでないものは無視する。
    // - コールバック関数でTwitterExceptionが発生してもLimit情報を収集して保存する
    //
    // types:
    //      T Result type of callback
    override suspend fun <T> withProfile(itemName: String?, methodName: String, updateLastRequest: Boolean, block: suspend () -> T): T {
        return withProfileRateLimitIn(itemName, methodName, updateLastRequest, false, block)
    }

    override suspend fun <T>withProfileRateLimit(itemName: String?, methodName: String, updateLastRequest: Boolean, block: suspend () -> T): T {
        return withProfileRateLimitIn(itemName, methodName, updateLastRequest, true, block)
    }

    private suspend fun <T> withProfileRateLimitIn(itemName: String?, methodName: String, updateLastRequest: Boolean, updateRateLimit: Boolean, block: suspend () -> T): T {
        // コールバック実行
        if (itemName != null) {
            firebaseAnalytics.selectItem(itemName)
        }
        val beforeTime = System.currentTimeMillis()
        val result: T
        // Only TwitterException is caught, and only to copy its rate limit before rethrowing. On
        // any exception the timing and last-request fields keep their old values.
        try {
            result = block()
        } catch (e: TwitterException) {
            if (updateRateLimit) {
                lastRateLimitStatus = e.rateLimitStatus // 例外時もRateLimit情報更新
            }
            throw e
        }
        val afterTime = System.currentTimeMillis()
        val elapsedTime = afterTime - beforeTime

        // 前回リクエストの詳細情報を保存する
        if (updateLastRequest) {
            mLastRequestMethod = methodName
            mLastRequestElapsedTime = elapsedTime
            mLastRequestElapsedTimeSavedAt = afterTime
        }

        // RateLimit情報の保存処理
        val rateLimitStatus = (result as? TwitterResponse)?.rateLimitStatus
        if (updateRateLimit) {
            lastRateLimitStatus = rateLimitStatus // 通常時もRateLimit情報更新
        }
        if (rateLimitStatus != null) {
            val pointMark = if (updateRateLimit) "*" else "" // RateLimitステータスを更新する時のマーク
            // Example line: twitter.getHomeTimeline API=178/180* [350ms], where the star marks
            // that the status was stored.
            logger.d("[RequestProfile] twitter.$methodName API=${rateLimitStatus.remaining}/${rateLimitStatus.limit}$pointMark [${elapsedTime}ms]")
        } else {
            logger.d("[RequestProfile] twitter.$methodName API=null [${elapsedTime}ms]")
        }
        return result
    }

    override val lastRateLimit: SharedRateLimit?
        get() {
            // Builds a new wrapper on every read; null until a status has been stored.
            return lastRateLimitStatus?.let {
                TwitterSharedRateLimitImpl(it)
            }
        }
}
