package com.fennoria.shared_core.util

/**
 * Tells repeated taps apart: a tap within intervalMillis of the last accepted one is chattering
 * (and is not accepted itself, so the interval counts from the first tap of a burst).
 */
class ChatteringChecker(private val intervalMillis: Long) {

    private var lastAcceptedAt = 0L

    fun isChattering(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastAcceptedAt < intervalMillis) {
            return true
        }
        lastAcceptedAt = now
        return false
    }
}
