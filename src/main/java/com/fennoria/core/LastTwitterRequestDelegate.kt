/*
 * Times synchronous API calls, logs each one with its rate limit, and keeps the last duration and
 * rate-limit status, which getRateLimitText turns into display text. Both public wrappers pass
 * into withProfileRateLimitIn. withProfileRateLimit also limits the result type to TwitterResponse
 * and records the result's rate limit in lastRateLimitStatus. elapsedTime returns the stored
 * duration for five seconds after it was saved, and appendElapsedTime can add to it during that
 * time.
 */
package com.fennoria.core

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_core.LastRequestDelegate
import com.fennoria.shared_core.util.RateLimitUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.RateLimitStatus
import twitter4j.TwitterException
import twitter4j.TwitterResponse

class LastTwitterRequestDelegate(
    private val logger: MyLogger
) : LastRequestDelegate, KoinComponent {
    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime: Long = 0 // 前回API実行にかかった時間
    private var mLastRequestElapsedTimeSavedAt: Long = 0

    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    /**
     * Returns the stored duration only while it is positive and was saved less than 5000 ms ago.
     * If it was saved at 10000, a read at 14000 gives the value and a read at 15000 gives null.
     */
    override fun elapsedTime(): Long? {
        if (mLastRequestElapsedTime > 0) {
            // この時刻から5秒以内ならOK
            if (System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt < 5 * 1000) {
                return mLastRequestElapsedTime
            }
        }
        return null // 0など
    }

    fun <T> withProfile(
        firebaseAction: String?,
        requestMethod: String,
        timeProfile: Boolean = true,
        block: () -> T,
    ): T {
        return withProfileRateLimitIn<T>(firebaseAction, requestMethod,timeProfile, false, block)
    }

    /**
     * The TwitterResponse bound means every result passed in here can be asked for its
     * rateLimitStatus.
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun <T : TwitterResponse> withProfileRateLimit(
        firebaseAction: String?,
        requestMethod: String,
        timeProfile: Boolean = true,
        block: () -> T,
    ): T {
        return withProfileRateLimitIn(firebaseAction, requestMethod, timeProfile, true, block)
    }

    @Suppress("TooGenericExceptionThrown")
    private fun <T> withProfileRateLimitIn(
        firebaseAction: String?,
        requestMethod: String,
        timeProfile: Boolean,
        rateLimitProfile: Boolean,
        block: () -> T,
    ): T {
        // Reports the action to analytics before the block runs, so it is recorded even when the
        // call throws.
        firebaseAction?.let {
            firebaseAnalytics.selectItem(it)
        }
        val before = System.currentTimeMillis()
        val response: T
        try {
            // On TwitterException, the exception's rate limit replaces lastRateLimitStatus when
            // requested, and the exception is rethrown without changing the stored duration.
            response = block()
        } catch (e: TwitterException) {
            if (rateLimitProfile) {
                lastRateLimitStatus = e.rateLimitStatus
            }
            throw e
        }
        val after = System.currentTimeMillis()
        val elapsedTime = after - before
        // With timeProfile false, the previous method name and duration stay unchanged, and so
        // does the time they were saved.
        if (timeProfile) {
            mLastRequestMethod = requestMethod
            mLastRequestElapsedTime = elapsedTime // 単位はmsec
            mLastRequestElapsedTimeSavedAt = after
        }

        // RateLimit情報は TwitterException か TwitterResponse に含まれる
        val rateLimit: RateLimitStatus? = (response as? TwitterResponse)?.rateLimitStatus

        if (rateLimitProfile) {
            lastRateLimitStatus = rateLimit
        }

        if (rateLimit != null) {
            // A "*" after remaining/limit marks a call that updated lastRateLimitStatus, for
            // example "API=170/180* [350ms]".
            val profilePrefix = if (rateLimitProfile) "*" else ""
            logger.d(
                "[RequestProfile] twitter." + requestMethod + " API=" + rateLimit.remaining + "/" + rateLimit.limit + profilePrefix + " ["
                        + elapsedTime + "ms]"
            )
        } else {
            logger.d("[RequestProfile] twitter." + requestMethod + " API=null [" + elapsedTime + "ms]")
        }

        return response
    }

    override fun getRateLimitText(): String {
        // Gives "" until a status is recorded, and again after a call whose response or exception
        // carried none.
        val rateLimitStatus = lastRateLimitStatus ?: return ""
        return RateLimitUtil.formatRemainingWithLimit(rateLimitStatus)
    }

    var lastRateLimitStatus: RateLimitStatus? = null

    /**
     * Adds to the stored duration without moving the save time, so the five-second window still
     * counts from the last profiled call.
     */
    fun appendElapsedTime(elapsedTime: Long) {
        mLastRequestElapsedTime += elapsedTime
    }
}
