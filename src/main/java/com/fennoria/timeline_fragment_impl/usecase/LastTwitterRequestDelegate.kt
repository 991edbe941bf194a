/*
 * Times a request block, logs how long it took, and keeps the latest duration so that elapsedTime
 * can report it for five seconds.
 */
package com.fennoria.timeline_fragment_impl.usecase

import jp.quasatro.util.MyLogger

class LastTwitterRequestDelegate(
    private val logger: MyLogger
) {
    private var mLastRequestMethod: String? = null
    private var mLastRequestElapsedTime = 0L
    private var mLastRequestElapsedTimeSavedAt = 0L

    fun elapsedTime(): Long? {
        // Null if nothing was saved, the saved duration was 0 ms, or the save is 5000 ms old; e.g.
        // saved at 1000 gives a value at 5999 and null at 6000.
        return if (mLastRequestElapsedTime > 0L && System.currentTimeMillis() - mLastRequestElapsedTimeSavedAt < 5000) {
            mLastRequestElapsedTime
        } else {
            null
        }
    }

    fun <T> withProfile(requestMethod: String, saveLast: Boolean = true, block: () -> T): T {
        val start = System.currentTimeMillis()
        // If block throws, nothing is logged or saved.
        val result = block()
        val end = System.currentTimeMillis()
        val elapsed = end - start
        logger.d("[RequestProfile] twitter.$requestMethod [${elapsed}ms]")
        if (saveLast) {
            mLastRequestMethod = requestMethod
            mLastRequestElapsedTime = elapsed
            mLastRequestElapsedTimeSavedAt = end
        }
        return result
    }


}
