package com.fennoria.shared_core

/**
 * How a downloaded media file is named; value is what the setting stores.
 */
enum class DownloadFilenameType(val value: String) {
    /**
     * The poster's screen name with the date and time.
     */
    WITH_SCREEN_NAME("WithScreenName"),

    /**
     * The date and time only.
     */
    DATE_TIME_ONLY("DateTimeOnly"),
    ;

    companion object {
        /**
         * Unknown or missing values give WITH_SCREEN_NAME.
         */
        fun fromString(value: String?): DownloadFilenameType = entries.firstOrNull { it.value == value } ?: WITH_SCREEN_NAME
    }
}
