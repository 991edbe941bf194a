/*
 * Caches one generated value and rebuilds it through generator once more than timeoutSec whole
 * seconds have passed since the last generation. The age is checked only when value is read.
 */
package com.fennoria.core_tw.util

/**
 * タイムアウト付きの値コンテナクラス
 */
class TimeoutValueContainer<T>(
    // タイムアウト時間(秒)
    private val timeoutSec: Int = 30 * 60,
    // 値生成ラムダ
    private val generator: () -> T
) {
    private var currentValue: T? = null
    private var lastSetAt: Long = 0

    val value: T
        get() = if (currentValue == null) {
            lastSetAt = System.currentTimeMillis()
            currentValue = generator()
            currentValue!!
        } else {
            // Age is counted in whole seconds by integer division. With the default 1800, a value
            // 1800.9 s old is kept and one 1801 s old is rebuilt.
            if ((System.currentTimeMillis() - lastSetAt) / 1000 > timeoutSec) {
                // timeout
                lastSetAt = System.currentTimeMillis()
                currentValue = generator()
                currentValue!!
            } else {
                currentValue!!
            }
        }
}
