/*
 * Times suspend blocks and records the latest request's statistics for Bluesky calls. Both public
 * wrappers pass through the private withProfileRateLimitIn. It optionally logs a Firebase
 * select-item event, measures wall-clock time around the block, and, when the flag is set, stores
 * the method name, duration and end time in mutable fields. getElapsedTimeOfLastRequest and
 * elapsedTimeSinceLastRequest read those fields, and lastRateLimit is always null here.
 */
package com.fennoria.core_bsky

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_api.SharedRateLimit
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LastBlueskyRequestDelegate(private val logger: MyLogger) : LastRequestDelegate(), KoinComponent {
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    override var autoUpdateMode: Boolean = false
    override val lastRateLimit: SharedRateLimit? = null

    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime: Long = 0
    private var mLastRequestElapsedTimeSavedAt: Long = 0L
    /**
     * Returns null until a flagged request has been recorded, and also when the recorded request
     * measured 0 ms.
     */
    override fun getElapsedTimeOfLastRequest(): Long? {
        return if (mLastRequestElapsedTime > 0) {
            mLastRequestElapsedTime
        } else {
            null
        }
    }

    /**
     * Counts from the end time of the last recorded request. Before any recording the saved time
     * is 0, so the result equals the current epoch time in milliseconds.
     */
    override val elapsedTimeSinceLastRequest: Long
        get() = System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt

    private suspend fun <T> withProfileRateLimitIn(stringForLog: String?, apiName: String, resetLastRequest: Boolean, isRateLimitRequest: Boolean, runningBlock: suspend () -> T): T {
        stringForLog?.let {
            firebaseAnalytics.selectItem(stringForLog)
        }
        val start = System.currentTimeMillis()
        // If runningBlock throws, the exception propagates and neither the stored statistics nor
        // the log line are updated.
        val result = runningBlock()
        val end = System.currentTimeMillis()
        val elapsed = end - start
        // only requests flagged for it update the last-request statistics
        if (resetLastRequest) {
            mLastRequestMethod = apiName
            mLastRequestElapsedTime = elapsed
            mLastRequestElapsedTimeSavedAt = end
        }
        logger.d("[RequestProfile] bsky.$apiName API=null [${elapsed}ms]")
        return result
    }

    /**
     * Forwards firebaseAnalyticsLog as the flag that decides whether the statistics are recorded.
     */
    override suspend fun <T> withProfile(stringForLog: String?, apiName: String, firebaseAnalyticsLog: Boolean, runningBlock: suspend () -> T): T {
        return withProfileRateLimitIn(stringForLog, apiName, firebaseAnalyticsLog, false, runningBlock)
    }

    /**
     * Same as withProfile except that true is passed as the fourth argument.
     */
    override suspend fun <T> withProfileRateLimit(stringForLog: String?, apiName: String, firebaseAnalyticsLog: Boolean, runningBlock: suspend () -> T): T {
        return withProfileRateLimitIn(stringForLog, apiName, firebaseAnalyticsLog, true, runningBlock)
    }
}
