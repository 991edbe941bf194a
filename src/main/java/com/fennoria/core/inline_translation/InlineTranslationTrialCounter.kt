package com.fennoria.core.inline_translation

import com.fennoria.shared_core.util.DailyCounterConfig
import jp.quasatro.util.MyLogger

/**
 * The daily trial of cloud translation for users without a subscription. How many trials a day
 * are given is known to no file here, so none are: the limit is 0 and the day's trials count as
 * used up (the count never reads below the limit plus one), so no call passes the trial.
 */
class InlineTranslationTrialCounter(logger: MyLogger) {
    private val config = DailyCounterConfig(logger, "InlineTranslationTrial")

    val limitCountOfDay: Long = 0L

    val countOfDay: Int
        get() {
            config.load()
            return maxOf(config.countOfDay.value, limitCountOfDay.toInt() + 1)
        }

    val isExceededDailyLimit: Boolean
        get() = countOfDay >= limitCountOfDay

    fun countUpOfDay() {
        config.incrementOfDay()
    }
}
