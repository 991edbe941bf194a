/*
 * Names each draft list filter by its stored string; fromString maps null or unknown text to
 * DraftAndPostHistory.
 */
package com.fennoria.domain

enum class DraftFilter(val rawValue: String) {
    DraftAndPostHistory("DraftAndTweetHistory"),
    DraftOnly("DraftOnly"),
    PostHistoryOnly("TweetHistoryOnly"),
    ;

    override fun toString(): String {
        return rawValue
    }

    companion object {
        fun fromString(value: String?): DraftFilter {
            return values().firstOrNull { it.rawValue == value } ?: DraftAndPostHistory
        }
    }
}
