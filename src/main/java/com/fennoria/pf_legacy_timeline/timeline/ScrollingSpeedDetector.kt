/*
 * Keeps the three latest scroll samples, each a timestamp and an absolute distance, with the
 * newest at index 0. It judges fast scrolling from them; a zero timestamp marks an empty slot.
 */
package com.fennoria.pf_legacy_timeline.timeline

// 直近のスクロール量と時刻を保持し、高速スクロール中かを判定する
class ScrollingSpeedDetector {

    internal var times = LongArray(SLOT_COUNT)
    private var ys = LongArray(SLOT_COUNT)

    init {
        for (i in 0 until SLOT_COUNT) {
            times[i] = 0L
            ys[i] = 0L
        }
    }

    companion object {
        private const val SLOT_COUNT = 3
    }

    fun add(y: Int) {
        // Shifts every sample one slot older and drops the oldest before the new one is written at
        // index 0.
        for (i in SLOT_COUNT - 1 downTo 1) {
            times[i] = times[i - 1]
            ys[i] = ys[i - 1]
        }
        times[0] = System.currentTimeMillis()
        ys[0] = if (y > 0) {
            y.toLong()
        } else {
            (-y).toLong()
        }
    }

    /**
     * Returns true only when all three slots are filled, the newest sample is under 200 ms old and
     * it moved more than 10. Example: a third add(-15) made just now gives true.
     */
    fun isFastScrolling(): Boolean {
        return (
                times[0] != 0L && times[1] != 0L && times[2] != 0L &&
                    (System.currentTimeMillis() - times[0] < 200L) &&
                    ys[0] > 10L
                )
    }
}
