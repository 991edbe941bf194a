package com.fennoria.shared_api

/**
 * The API rate limit of the last request of a service.
 */
interface SharedRateLimit {

    /**
     * "remaining/limit" text for display.
     */
    fun getRemainingAPIPerLimit(): String

    val resetTimeInSeconds: Int
}
