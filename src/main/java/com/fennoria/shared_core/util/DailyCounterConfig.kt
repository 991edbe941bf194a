/*
 * Keeps a per-day use count in shared preferences under two keys built from prefKeyPrefix: the
 * count and the yyyyMMdd date it belongs to. load reads both and zeroes the count in memory when
 * the stored date is not today. incrementOfDay runs load, adds one and saves, so a count of 5 from
 * another day becomes 1.
 */
package com.fennoria.shared_core.util

import com.fennoria.common.util.PrefUtil

import java.util.Date

import com.fennoria.common.util.ConfigValue
import jp.quasatro.util.loadIntValue
import jp.quasatro.util.loadStringValueN
import jp.quasatro.util.MyLogger
import jp.quasatro.util.saveIntValue
import jp.quasatro.util.saveStringValueN

class DailyCounterConfig(
    private val logger: MyLogger,
    prefKeyPrefix:String,
    val today: TodayText = makeTodayText(),
) {
    /**
     * A counter of today under the key prefix (TPConfig's daily counts).
     */
    constructor(prefKeyPrefix: String) : this(MyLogger(prefKeyPrefix), prefKeyPrefix)

    internal val countOfDay =
        ConfigValue(0, prefKeyPrefix + "CountOfDay")

    /**
     * Defaults to the text for today, which is fixed when the object is built and not re-read on
     * each load.
     */
    internal val targetDate = ConfigValue(today.rawValue, prefKeyPrefix + "CountTargetDate")

    /**
     * Always returns true; a reset is only written to storage when save runs afterwards.
     */
    fun load(): Boolean {
        PrefUtil.sharedPreferences.run {
            countOfDay.loadIntValue(this)
            targetDate.loadStringValueN(this)
            if (targetDate.value != today.rawValue) {
                logger.dd("今日ではないので 0 にクリアする: [${targetDate.value}], [${today}]")
                targetDate.value = today.rawValue
                countOfDay.value = 0
            }
        }
        return true
    }

    internal fun save() {
        val sp = PrefUtil.sharedPreferences
        val editor = sp.edit()
        countOfDay.saveIntValue(editor)
        targetDate.saveStringValueN(editor)
        editor.apply()
    }

    /**
     * Counts one more use today (a count of an earlier day starts again at 1) and stores it.
     */
    fun incrementOfDay() {
        load()
        countOfDay.value = countOfDay.value + 1
        save()
    }

    override fun toString(): String {
        return "DailyCounterConfig(today='$today', countOfDay=$countOfDay, targetDate=$targetDate)"
    }

    companion object {
        /**
         * Date.year counts from 1900 and Date.month from 0, hence the offsets; the fields are read
         * in local time.
         */
        fun makeTodayText(): TodayText {
            val now = Date()
            // yyyyMMdd
            return TodayText("%04d%02d%02d".format(now.year + 1900, now.month + 1, now.date))
        }
    }
}
