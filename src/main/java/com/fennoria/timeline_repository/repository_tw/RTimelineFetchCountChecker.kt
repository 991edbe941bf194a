/*
 * Counts the day's timeline fetches and throws once the daily limit is exceeded, but only for the
 * RSubsType.T1_無課金または対象外 tier. Callers bump the count with countUpOfDay and call
 * throwWhenFetchCountExceeded before fetching.
 */
package com.fennoria.timeline_repository.repository_tw

import com.fennoria.core.TwTimelineFetchCounter
import com.fennoria.core_tw.util.FetchCountLimitExceededException
import com.fennoria.domain.RSubsType
import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import jp.quasatro.util.MyLogger

class RTimelineFetchCountChecker(private val logger: MyLogger) {
    private val counter = TwTimelineFetchCounter(logger)

    fun countUpOfDay() {
        // The old value is read before the increment so the log can show the change.
        val oldCount = counter.countOfDay
        counter.countUpOfDay()
        logger.dd { "取得回数の更新: $oldCount -> ${counter.countOfDay}" }
    }

    fun throwWhenFetchCountExceeded() {
        // Every other tier returns here, so only T1_無課金または対象外 can reach the exception.
        if (RSubsType.value != RSubsType.T1_無課金または対象外) {
            logger.dd { "無課金以外はチェックしない: ${RSubsType.value}" }
            return
        }

        logger.dd { "取得回数のチェック: ${counter.countOfDay}" }
        if (counter.isExceededDailyLimit) {
            val t = "取得回数の上限を超えています: ${counter.countOfDay}, ${FirebaseRemoteConfigRepository.twTimelineFetchLimitFree}"
            logger.ee(t)
            val msg = "取得回数の上限(${FirebaseRemoteConfigRepository.twTimelineFetchLimitFree}回)を超えています"
            // The message shows the limit read from FirebaseRemoteConfigRepository, and callers
            // must handle the exception to stop the fetch.
            throw FetchCountLimitExceededException(msg)
        }
    }
}
