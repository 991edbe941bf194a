/*
 * Wraps one SplitTimeLogger, which reads TkConfig.debugMode when it is constructed.
 */
package jp.quasatro.util

/**
 * 以前の版の呼び出し元が使う区間時間の記録。記録は SplitTimeLogger が行う。
 */
class TimeLogger {

    private val logger = SplitTimeLogger()

    fun add(label: String) = logger.add(label)

    fun dump(title: String): String = logger.dump(title)
}
