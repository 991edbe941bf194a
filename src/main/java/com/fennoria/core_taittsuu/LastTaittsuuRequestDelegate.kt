/*
 * Times Taittsuu API calls and keeps the duration of the last one for the shared request-delegate
 * contract. withProfile and withProfileRateLimit both go through one private helper. That helper
 * sends the optional name to analytics and runs the block. When the caller passes autoUpdateMode
 * as true, it also records the method name, the duration and the finish time. No rate limit is
 * tracked, and lastRateLimit is always null.
 */
package com.fennoria.core_taittsuu

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_api.SharedRateLimit

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LastTaittsuuRequestDelegate(
    private val logger: MyLogger
) : LastRequestDelegate(), KoinComponent {

    /**
     * Inside withProfileRateLimitIn, the parameter of the same name shadows this property, so
     * recording depends on the argument passed in.
     */
    override var autoUpdateMode = false
    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime = 0L
    private var mLastRequestElapsedTimeSavedAt = 0L
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    override val lastRateLimit: SharedRateLimit?
        get() = null

    private suspend fun <T> withProfileRateLimitIn(
        name: String?,
        methodName: String,
        autoUpdateMode: Boolean,
        rateLimitIsEnabled: Boolean,
        block: suspend () -> T
    ): T {
        if (name != null) {
            firebaseAnalytics.selectItem(name)
        }

        // タイッツーの API アクセス時の呼び出し時間を記録する
        val start = System.currentTimeMillis()
        // If the block throws, the timing lines below are skipped, and the previous record stays
        // unchanged.
        val result = block()
        val now = System.currentTimeMillis()
        val selapsed = now - start
        if (autoUpdateMode) {
            mLastRequestMethod = methodName
            mLastRequestElapsedTime = selapsed
            mLastRequestElapsedTimeSavedAt = now
        }
        return result
    }

    /**
     * Adds to the stored duration. For example, 120 ms stored plus 30 gives 150, and
     * getElapsedTimeOfLastRequest then reports the combined value.
     */
    fun appendElapsedTime(selapsed: Long) {
        mLastRequestElapsedTime += selapsed
    }

    override fun getElapsedTimeOfLastRequest(): Long? {
        // A value of 0, as before any recording, is reported as null.
        return if (mLastRequestElapsedTime > 0) mLastRequestElapsedTime else null
    }

    /**
     * Before anything is recorded, the saved time is 0, so this returns the full current epoch
     * milliseconds.
     */
    override val elapsedTimeSinceLastRequest: Long
        get() = System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt

    override suspend fun <T> withProfile(name: String?, methodName: String, autoUpdateMode: Boolean, block: suspend () -> T): T {
        return withProfileRateLimitIn(name, methodName, autoUpdateMode, false, block)
    }

    override suspend fun <T> withProfileRateLimit(
        name: String?,
        methodName: String,
        autoUpdateMode: Boolean,
        block: suspend () -> T
    ): T {
        return withProfileRateLimitIn(name, methodName, autoUpdateMode, true, block)
    }
}
