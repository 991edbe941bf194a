/*
 * A Status ArrayList that also satisfies twitter4j's ResponseList by returning the rate-limit
 * status given at construction and a fixed access level of 1. The other overrides only forward to
 * ArrayList.
 */
package com.fennoria.timeline_repository.repository_tw

import twitter4j.RateLimitStatus
import twitter4j.ResponseList
import twitter4j.Status
import java.util.ArrayList

internal class MyResponseList(
    @Transient
    private val rateLimitStatus: RateLimitStatus
) : ArrayList<Status>(), ResponseList<Status>{
    override fun getRateLimitStatus(): RateLimitStatus {
        return rateLimitStatus
    }

    override fun getAccessLevel(): Int {
        return 1
    }

    override fun removeAt(index: Int): Status {
        return super.removeAt(index)
    }

    override fun contains(element: Status): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: Status): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Status): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: Status): Boolean {
        return super.remove(element)
    }
}
