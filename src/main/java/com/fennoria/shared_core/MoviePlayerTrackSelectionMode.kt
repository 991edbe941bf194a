package com.fennoria.shared_core

/**
 * Which video track the movie player picks; rawValue is what the setting stores.
 */
enum class MoviePlayerTrackSelectionMode(val rawValue: String) {
    /**
     * The player adapts the quality to the connection.
     */
    Auto("Auto"),
    HighestQuality("HighestQuality"),
    LowestQuality("LowestQuality"),
    ;

    companion object {
        /**
         * Unknown or missing values give Auto.
         */
        fun fromRawValue(rawValue: String?): MoviePlayerTrackSelectionMode = entries.firstOrNull { it.rawValue == rawValue } ?: Auto
    }
}
