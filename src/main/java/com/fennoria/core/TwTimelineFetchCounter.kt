package com.fennoria.core

import com.fennoria.shared_core.repository.FirebaseRemoteConfigRepository
import com.fennoria.shared_core.util.DailyCounterConfig
import jp.quasatro.util.MyLogger

/**
 * Today's count of Twitter timeline fetches (kept in the preferences, starting again at 0 each
 * day), checked against the daily limit of the remote config.
 */
class TwTimelineFetchCounter(private val logger: MyLogger) {

    private val config = DailyCounterConfig(logger, "TwTimelineFetch")

    val countOfDay: Int
        get() {
            config.load()
            return config.countOfDay.value
        }

    fun countUpOfDay() {
        config.incrementOfDay()
    }

    /**
     * Reaching the limit counts as exceeded: with a limit of 10, counts 0 to 9 pass.
     */
    val isExceededDailyLimit: Boolean
        get() = countOfDay >= FirebaseRemoteConfigRepository.twTimelineFetchLimitFree
}
