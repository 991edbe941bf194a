/*
 * Times a suspend block of work, optionally reports an analytics item before it runs, and logs how
 * long it took under the given method name. withProfile and withProfileRateLimit both pass into
 * one private helper. When saveLastRequest is set, that helper stores the request's duration and
 * completion time in the instance fields. getElapsedTimeOfLastRequest and
 * elapsedTimeSinceLastRequest read those fields back, so they reflect only calls made with
 * saveLastRequest set. No rate limit is tracked here, and lastRateLimit is always null.
 */
package com.fennoria.core_fediverse

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_api.SharedRateLimit
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LastMisskeyRequestDelegate(private val logger: MyLogger) : LastRequestDelegate(), KoinComponent {
    override val lastRateLimit: SharedRateLimit?
        get() = null
    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime: Long = 0
    private var mLastRequestElapsedTimeSavedAt: Long = 0
    /**
     * Measured from the last saved completion time; before any saved request that field is 0, so
     * the result equals the current epoch milliseconds.
     */
    override val elapsedTimeSinceLastRequest: Long
        get() = System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt

    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    // オートアップデートモードとするかどうか
    override var autoUpdateMode: Boolean = false

    /**
     * Returns null until a saved request has taken at least 1 ms, because a stored duration of 0
     * looks the same as nothing saved.
     */
    override fun getElapsedTimeOfLastRequest(): Long? {
        return if (mLastRequestElapsedTime > 0L) mLastRequestElapsedTime else null
    }

    override suspend fun <T> withProfile(
            analyticsItemName: String?,
            methodName: String,
            saveLastRequest: Boolean,
            block: suspend () -> T
    ): T {
        return withProfileRateLimitIn(analyticsItemName, methodName, saveLastRequest, false, block)
    }

    override suspend fun <T> withProfileRateLimit(
            analyticsItemName: String?,
            methodName: String,
            saveLastRequest: Boolean,
            block: suspend () -> T
    ): T {
        return withProfileRateLimitIn(analyticsItemName, methodName, saveLastRequest, true, block)
    }

    private suspend fun <T> withProfileRateLimitIn(
            analyticsItemName: String?,
            methodName: String,
            saveLastRequest: Boolean,
            rateLimit: Boolean,
            block: suspend () -> T
    ): T {
        analyticsItemName?.let { firebaseAnalytics.selectItem(it) }
        val beginMillis = System.currentTimeMillis()
        // An exception from block propagates before any timing is stored or logged, so a failed
        // call leaves the previous last-request values as they were.
        val result = block()
        val now = System.currentTimeMillis()
        val elapsedTime = now - beginMillis
        if (saveLastRequest) {
            // 最後のAPI要求の時間等を記録しておく
            mLastRequestMethod = methodName
            mLastRequestElapsedTime = elapsedTime
            mLastRequestElapsedTimeSavedAt = now
        }
        logger.d("[RequestProfile] misskey4j.$methodName API=null [${elapsedTime}ms]")
        return result
    }
}
