package com.fennoria.shared_core

import com.fennoria.common.FirebaseAnalyticsCompat

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.TwitterResponse

/**
 * Times suspend blocks run through withProfile or withProfileRateLimit and logs each duration. It
 * logs the remaining and limit counts when the block returns a TwitterResponse with rate-limit
 * status. With save on, it stores the method, duration and finish time in fields that elapsedTime
 * reads back. elapsedTime reports the stored duration only within five seconds of it being saved.
 * appendElapsedTime adds to that duration without moving the saved time.
 */
class LastMisskeyRequestDelegate(private val logger: MyLogger) : LastRequestDelegate, KoinComponent {
    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime: Long = 0
    private var mLastRequestElapsedTimeSavedAt: Long = 0
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    /**
     * Null when nothing positive was saved or when it was saved 5000 ms or more ago. For example,
     * a value saved at t=1000 is returned at 5999 and is null at 6000.
     */
    override fun elapsedTime(): Long? {
        if (mLastRequestElapsedTime > 0) {
            val elapsedTimeWaiting = System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt
            val elapsedTimeWaitingLimit = 5000
            if (elapsedTimeWaiting < elapsedTimeWaitingLimit) {
                return mLastRequestElapsedTime
            }
        }
        return null
    }

    override fun getRateLimitText(): String {
        return ""
    }

    suspend fun <T : Any?> withProfile(selectItem: String?, method: String, save: Boolean = true, block: suspend () -> T): T {
        return withProfileRateLimitIn(selectItem, method, save, false, block)
    }

    suspend fun <T : Any?> withProfileRateLimit(selectItem: String?, method: String, save: Boolean = true, block: suspend () -> T): T {
        return withProfileRateLimitIn(selectItem, method, save, true, block)
    }

    /**
     * If block throws, the exception propagates before anything is saved or logged.
     */
    private suspend fun <T : Any?> withProfileRateLimitIn(selectItem: String?, method: String, save: Boolean, checkRateLimit: Boolean, block: suspend () -> T): T {
        selectItem?.let {
            firebaseAnalytics.selectItem(it)
        }
        val start = System.currentTimeMillis()
        val result = block()
        val end = System.currentTimeMillis()
        val elapsed = end - start
        // With save false, the earlier method, duration and saved time stay in place.
        if (save) {
            mLastRequestMethod = method
            mLastRequestElapsedTime = elapsed
            mLastRequestElapsedTimeSavedAt = end
        }

        val response = result as? TwitterResponse
        val rateLimitStatus = response?.rateLimitStatus
        if (rateLimitStatus != null) {
            // The asterisk marks calls that came through withProfileRateLimit.
            val mark = if (checkRateLimit) "*" else ""
            logger.d("[RequestProfile] mastodon4j.$method API=${rateLimitStatus.remaining}/${rateLimitStatus.limit}$mark [${elapsed}ms]")
        } else {
            logger.d("[RequestProfile] mastodon4j.$method API=null [${elapsed}ms]")
        }

        return result
    }

    fun appendElapsedTime(elapsed: Long) {
        // The saved time is not updated here, so the five-second window still counts from the
        // original save.
        mLastRequestElapsedTime += elapsed
    }
}
