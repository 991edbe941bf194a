/*
 * Holds tweets as an ArrayList of Status that also meets twitter4j's ResponseList contract,
 * returning the rate-limit status given at construction and an access level of 1.
 */
package com.fennoria.timeline_repository.repository

import twitter4j.RateLimitStatus
import twitter4j.ResponseList
import twitter4j.Status

internal class MyResponseList(
    @Transient private val rateLimitStatus: RateLimitStatus
) : ArrayList<Status>(), ResponseList<Status> {

    override fun getRateLimitStatus(): RateLimitStatus {
        return rateLimitStatus
    }

    override fun getAccessLevel(): Int {
        return 1
    }

    /**
     * Each of these overrides delegates unchanged to the ArrayList implementation.
     */
    override fun contains(element: Status): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: Status): Int {
        return super.indexOf(element)
    }

    override fun remove(element: Status): Boolean {
        return super.remove(element)
    }

    override val size: Int
        get() = super.size

    override fun lastIndexOf(element: Status): Int {
        return super.lastIndexOf(element)
    }

    override fun removeAt(index: Int): Status {
        return super.removeAt(index)
    }
}
