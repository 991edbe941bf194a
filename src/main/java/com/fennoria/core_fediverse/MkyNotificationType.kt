/*
 * Lists the Misskey notification types, each paired with the raw string the server sends.
 */
package com.fennoria.core_fediverse

enum class MkyNotificationType(val rawValue: String) {
    Follow("follow"),
    Mention("mention"),
    Reply("reply"),
    Renote("renote"),
    Quote("quote"),
    Reaction("reaction"),
    PollEnded("pollEnded"),
    ReceiveFollowRequest("receiveFollowRequest"),
    FollowRequestAccepted("followRequestAccepted"),
    AchievementEarned("achievementEarned"),
    App("app"),
    Unknown("unknown");

    companion object {
        /**
         * Linear scan with an exact, case-sensitive match. A string matching no entry returns
         * null, not Unknown.
         */
        fun fromValueOrNull(rawValue: String): MkyNotificationType? {
            for (type in values()) {
                if (type.rawValue == rawValue) {
                    return type
                }
            }
            return null
        }
    }
}
