/*
 * Maps raw notification type strings to enum constants. Unknown is the fallback used when a string
 * matches nothing.
 */
package com.fennoria.mst_core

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

    // achievementEarned
    AchievementEarned("achievementEarned"),

    // app
    App("app"),

    // 以下は fennoria 独自
    Unknown("unknown"),
    ;

    companion object {
        fun fromValueOrNull(rawValue: String): MkyNotificationType? {
            // This is an exact, case-sensitive linear search. An unmatched string returns null,
            // which Notification.notificationType turns into Unknown.
            return values().find { it.rawValue == rawValue }
        }
    }
}
