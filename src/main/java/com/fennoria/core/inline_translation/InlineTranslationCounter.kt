package com.fennoria.core.inline_translation

import jp.quasatro.util.MyLogger

/**
 * Today's count of cloud translations and its daily limit (the user's own limit or the remote
 * one), kept by InlineTranslationConfig.
 */
class InlineTranslationCounter(private val logger: MyLogger) {
    private val config = InlineTranslationConfig()
    private val countManager = InlineTranslationCountManager(config)

    val isExceededDailyLimit: Boolean
        get() = countManager.isExceededDailyLimit(countManager.currentTranslationLimit)

    val countOfDay: Int
        get() = config.countOfDay.value

    fun countUpOfDay() {
        countManager.countUpOfDay()
        logger.dd("countOfDay[${config.countOfDay.value}]")
    }
}
