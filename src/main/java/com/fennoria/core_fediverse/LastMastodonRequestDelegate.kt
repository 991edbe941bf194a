/*
 * Wraps each Mastodon API call to time it, optionally keep its rate limit, and log both.
 * withProfile and withProfileRateLimit differ only in the withRateLimit flag they pass to
 * withProfileRateLimitIn. That method sets the last-request method, duration and save time, which
 * the overridden getters read back. The stored rate limit persists between calls, so later calls
 * without the flag keep reporting the last value captured.
 */
package com.fennoria.core_fediverse

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_api.LastRequestDelegate
import com.fennoria.shared_api.SharedRateLimit

import jp.quasatro.util.MyLogger

import mastodon4j.api.MastodonResponse
import mastodon4j.api.RateLimit
import mastodon4j.api.exception.MastodonException

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LastMastodonRequestDelegate(private val logger: MyLogger) :
    LastRequestDelegate(),
    KoinComponent {

    override var autoUpdateMode: Boolean = false

    // region APIリクエスト間隔の確認
    private var mLastRequestElapsedTime: Long = 0
    private var mLastRequestElapsedTimeSavedAt: Long = 0

    /**
     * Returns null while nothing has been recorded, and also when a recorded request measured 0
     * ms.
     */
    override fun getElapsedTimeOfLastRequest(): Long? =
        if (mLastRequestElapsedTime > 0) mLastRequestElapsedTime else null

    /**
     * Before any request is recorded the save time is 0, so this returns the whole current epoch
     * time in milliseconds.
     */
    override val elapsedTimeSinceLastRequest: Long
        get() = System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt

    override val lastRateLimit: SharedRateLimit?
        get() = rateLimit?.let { MastodonSharedRateLimitImpl(it) }
    // endregion

    private var rateLimit: RateLimit? = null

    override suspend fun <T> withProfile(
        itemId: String?,
        method: String,
        updateLast: Boolean,
        block: suspend () -> T
    ): T {
        return withProfileRateLimitIn(itemId, method, updateLast, false, block)
    }

    override suspend fun <T> withProfileRateLimit(
        itemId: String?,
        method: String,
        updateLast: Boolean,
        block: suspend () -> T
    ): T {
        return withProfileRateLimitIn(itemId, method, updateLast, true, block)
    }

    /**
     * Resolved lazily through Koin on first use.
     */
    private val firebaseAnalytics: FirebaseAnalyticsCompat by inject()

    // 処理時間を計測し、withRateLimit の場合は RateLimit を保持する
    private suspend fun <T> withProfileRateLimitIn(
        itemId: String?,
        method: String?,
        updateLast: Boolean,
        withRateLimit: Boolean,
        block: suspend () -> T
    ): T {
        // 追加ログを選択
        itemId?.let { firebaseAnalytics.selectItem(it) }

        //
        // ログ出力と処理時間計測
        //
        val before = System.currentTimeMillis()

        // A MastodonException skips the timing and last-request updates. With withRateLimit, the
        // exception's rate limit is kept before the exception is rethrown.
        val t = try {
            block()
        } catch (e: MastodonException) {
            if (withRateLimit) {
                rateLimit = e.rateLimit
            }
            throw e
        }

        val after = System.currentTimeMillis()
        val elapsed: Long = after - before

        // Only calls with updateLast feed getElapsedTimeOfLastRequest and
        // elapsedTimeSinceLastRequest.
        if (updateLast) {
            mLastRequestMethod = method
            mLastRequestElapsedTime = elapsed
            mLastRequestElapsedTimeSavedAt = after
        }

        // 結果から MastodonResponse を取り出す
        val mastodonResponse: MastodonResponse<*>? = when (t) {
            is MstPageableResultWithJsonDumpList<*> -> {
                logger.dd { "[$method] result is MstPageableResultWithJsonDumpList" }
                // Paged results carry their response in result, so the rate limit is read from
                // there.
                t.result
            }
            is MastodonResponse<*> -> {
                logger.dd { "[$method] result is MastodonResponse" }
                t
            }
            else -> null
        }

        if (mastodonResponse != null) {
            logger.dd { "[$method] result: code[${mastodonResponse.code}], rateLimit[${mastodonResponse.rateLimit}]" }
            if (withRateLimit) {
                // 明示的に指定された場合のみ取得する
                rateLimit = mastodonResponse.rateLimit
            }
        } else {
            logger.dd { "[$method] result is not MastodonResponse" }
        }

        // RateLimitがあるなら出力
        rateLimit?.let {
            // The asterisk marks a rate limit taken from this call. Without it, the figures come
            // from an earlier call or an earlier exception.
            val asterisk = if (withRateLimit) "*" else ""
            logger.d("[RequestProfile] mastodon4j.$method API=${it.remaining}/${rateLimit?.limit}$asterisk [${elapsed}ms]")
        } ?: run {
            logger.d("[RequestProfile] mastodon4j.$method API=null [${elapsed}ms]")
        }

        return t
    }

    private var mLastRequestMethod: String? = null
}
