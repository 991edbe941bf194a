/*
 * Wraps a user's screen name (without "@" and without a host). toString gives the raw name.
 */
package com.fennoria.domain

data class ScreenName(val rawValue: String) {

    val value: String
        get() = rawValue

    fun withInstance(instanceName: InstanceName): ScreenNameWIN = ScreenNameWIN(this, instanceName)

    val withTwitterInstance: ScreenNameWIN
        get() = withInstance(InstanceName.twitter)

    val withBlueskyInstance: ScreenNameWIN
        get() = withInstance(InstanceName.bsky_social)

    override fun toString(): String = rawValue
}
