/*
 * Caches a generated value and generates it again on first read or after more than timeoutSec
 * seconds since the last generation.
 */
package com.fennoria.shared_core.util

/**
 * Remote Config での判定をキャッシュしたい
 */
class TimeoutValueContainer<T>(
    private val timeoutSec: Int = 60 * 30,  // default 30min
    private val generator: () -> T,
) {
    private var currentValue: T? = null
    private var lastSetAt: Long = 0L

    val value: T
        get() {
            if (currentValue == null) {
                lastSetAt = System.currentTimeMillis()
                currentValue = generator()
                return currentValue!!
            }
            // Elapsed time is cut to whole seconds and must exceed timeoutSec: with the default
            // 1800, 1800.9 s keeps the value and 1801 s regenerates.
            return if ((System.currentTimeMillis() - lastSetAt) / 1000 > timeoutSec) {
                lastSetAt = System.currentTimeMillis()
                currentValue = generator()
                currentValue!!
            } else {
                currentValue!!
            }
        }
}
