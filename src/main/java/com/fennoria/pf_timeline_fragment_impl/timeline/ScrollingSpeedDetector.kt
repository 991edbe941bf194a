/*
 * Keeps the three most recent scroll deltas with their times, newest in slot 0, and reports fast
 * scrolling when three have been recorded and the newest came under 200 ms ago with a size above
 * 10.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

class ScrollingSpeedDetector {
    internal var times = LongArray(SLOT_COUNT)
    private var ys = LongArray(SLOT_COUNT)

    init {
        for (i in 0 until SLOT_COUNT) {
            times[i] = 0
            ys[i] = 0
        }
    }

    fun add(deltaY: Int) {
        // 古い値を後ろへずらす
        for (i in SLOT_COUNT - 1 downTo 1) {
            times[i] = times[i - 1]
            ys[i] = ys[i - 1]
        }
        times[0] = System.currentTimeMillis()
        ys[0] = (if (deltaY > 0) deltaY else -deltaY).toLong()
    }

    val isFastScrolling: Boolean
        get() {
            // A zero time marks a slot never filled, so fewer than three add calls always give
            // false.
            if (times[0] == 0L || times[1] == 0L || times[2] == 0L) return false
            val deltaT = System.currentTimeMillis() - times[0]
            val deltaY = ys[0]
            return deltaT < 200 && deltaY > 10
        }

    companion object {
        private const val SLOT_COUNT = 3
    }
}
