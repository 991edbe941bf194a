/*
 * Records lap times between add calls on the monotonic elapsedRealtime clock. lastAt holds the
 * previous mark; when disabled, nothing is stored.
 */
package jp.quasatro.util

import android.os.SystemClock

/**
 * 処理の区間ごとの経過時間を記録して、まとめて文字列にする。
 *
 * enabled が false のときは何も記録せず、dump は空文字列を返す。
 */
class SplitTimeLogger(private val enabled: Boolean = TkConfig.debugMode) {

    private val startedAt = SystemClock.elapsedRealtime()

    private var lastAt = startedAt

    private val splits = ArrayList<String>()

    /**
     * 前回の add(最初は生成時)からの経過時間を label とともに記録する。
     */
    fun add(label: String) {
        if (!enabled) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        splits.add("$label: ${now - lastAt}ms")
        lastAt = now
    }

    /**
     * 記録した区間と合計時間を1つの文字列にして返す。同じ内容をログにも出力する。
     */
    fun dump(title: String): String {
        if (!enabled) {
            return ""
        }
        // The total runs from construction to this call, e.g. adds at 5ms and 12ms with dump at
        // 20ms give total[20ms] and entries of 5ms and 7ms.
        val total = SystemClock.elapsedRealtime() - startedAt
        val text = buildString {
            append("$title: total[${total}ms]")
            for (split in splits) {
                append("\n - ").append(split)
            }
        }
        MyLog.dd(text)
        return text
    }
}
