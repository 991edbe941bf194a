/*
 * Names the stored data of one tab ("timeline", "list_123", "mytweet_alice"), so that tabs that
 * show the same data share their records.
 */
package com.fennoria.domain

data class TabKey(val value: String) {

    override fun toString(): String = value

    companion object {
        @JvmField
        val TW_TIMELINE = TabKey("timeline")

        @JvmField
        val EVENT_DM = TabKey("event_dm")

        /**
         * "alice" gives "mytweet_alice", no name gives "mytweet".
         */
        fun makeMytweetTabKey(screenName: ScreenName?): TabKey {
            return if (screenName == null) {
                TabKey("mytweet")
            } else {
                TabKey("mytweet_" + screenName.rawValue)
            }
        }
    }
}
