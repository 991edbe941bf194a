/*
 * Wraps the name of the server an account lives on ("mstdn.jp", "misskey.io"). Twitter, Taittsuu
 * and Bluesky accounts carry fixed names of their own, so the same type serves every service.
 * toString gives the raw name, so it can be put straight into URLs and file names.
 */
package com.fennoria.domain

data class InstanceName(val rawValue: String) {

    val isTwitter: Boolean
        get() = this == twitter

    val isTaittsuu: Boolean
        get() = this == taittsuu

    val isBluesky: Boolean
        get() = this == bsky_social

    override fun toString(): String = rawValue

    @Suppress("ObjectPropertyName")
    companion object {
        val twitter = InstanceName("twitter.com")
        val taittsuu = InstanceName("taittsuu.com")
        val bsky_social = InstanceName("bsky.social")

        /**
         * The older name of [twitter].
         */
        @JvmField
        val Twitter = twitter
    }
}
