/*
 * Abstract request bookkeeping: subclasses run suspending blocks under a named profile, optionally
 * with rate limiting, and report the last rate limit and request timing. Three mutable Long timers
 * start at 0.
 */
package com.fennoria.shared_api

@Suppress("unused")
abstract class LastRequestDelegate {
    var elapsedTimeOfMerge = 0L
    var elapsedTimeOfSaveRawData = 0L
    var elapsedTimeOfSaveTabRecords = 0L
    abstract var autoUpdateMode: Boolean
    abstract suspend fun <T> withProfile(profileName: String?, profileTag: String, cache: Boolean = true, block: suspend () -> T): T

    abstract val lastRateLimit: SharedRateLimit?

    abstract fun getElapsedTimeOfLastRequest(): Long?

    abstract val elapsedTimeSinceLastRequest: Long

    abstract suspend fun <T> withProfileRateLimit(profileName: String?, profileTag: String, cache: Boolean = true, block: suspend () -> T): T
}
