package com.fennoria.core_bsky

/**
 * Pairs each notification reason with its lowercase string value.
 */
enum class BsNotificationReasonType(val value: String) {
    Like("like"),
    Repost("repost"),
    Follow("follow"),
    Mention("mention"),
    Reply("reply"),
    Quote("quote"),
    Unknown("unknown"),
}
