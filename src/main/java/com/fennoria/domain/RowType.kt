/*
 * Gives each list row kind a fixed Int code, with related kinds grouped in blocks of hundreds.
 * fromInt converts the codes back, and toString prints them.
 */
package com.fennoria.domain

enum class RowType(val rawValue: Int) {
    STATUS(0),
    DM(1),
    PAGER(2),
    DM_PAGER(3),
    DM_EVENT(4),
    DM_USER(5),
    TOKEN_PAGER(11),
    QUERY_PAGER(12),
    MODERN_PAGER(13),

    MST_STATUS(100),
    MST_PAGER(101),
    MST_NOTIFICATION(102),
    MST_CONVERSATION(103),

    TW2_TWEET(200),
    TW2_USER(201),
    TW2_MEDIA(202),

    MKY_NOTE(300),
    MKY_PAGER(301),
    MKY_FAVORITE(302),
    MKY_NOTIFICATION(303),
    MKY_USER_REACTION(304),

    BS_STATUS(400),
    BS_PAGER(401),
    BS_NOTIFICATION(402),

    INVALID(-1),
    ;

    /**
     * Prints the numeric code, e.g. "101" for MST_PAGER, not the entry name.
     */
    override fun toString(): String {
        return rawValue.toString()
    }

    companion object {
        /**
         * Unknown codes throw IllegalStateException rather than returning INVALID. INVALID itself
         * is returned only for -1.
         */
        fun fromInt(value: Int) = RowType.entries.firstOrNull { it.rawValue == value }
            ?: throw IllegalStateException("invalid data $value")
    }
}
