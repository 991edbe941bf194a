/*
 * Tracks a per-day usage count stored in DailyCounterConfig and compares it with a limit supplied
 * by the caller as a function, so a changed limit takes effect on the next check.
 */
package com.fennoria.core.inline_translation

import com.fennoria.shared_core.util.DailyCounterConfig

import jp.quasatro.util.MyLogger

class DailyCounter(
    private val logger: MyLogger,
    private val config: DailyCounterConfig,
    private val currentCountGetter: () -> Long,
) {
    // 現在の回数制限
    private fun getCurrentTranslationLimit(): Long {
        return getCurrentTranslationLimitDefault()
    }

    // 既定の回数制限
    private fun getCurrentTranslationLimitDefault(): Long =
        currentCountGetter()

    fun countUpOfDay() {
        config.incrementOfDay()
    }

    fun isExceededDailyLimit(): Boolean {
        // If the stored state cannot be loaded, the check reports the limit as exceeded.
        if (!config.load()) {
            return true
        }
        val limit = getCurrentTranslationLimit()
        logger.dd("limit values: [${config.countOfDay.value}, ${config.targetDate}], limit[$limit]")
        // With a count of 5 and a limit of 5, this returns true. A limit of 0 blocks every call
        // after a successful load.
        if (config.countOfDay.value >= limit) {
            // 制限あり（上限に達したので実行しない）
            return true
        }
        return false
    }
}
