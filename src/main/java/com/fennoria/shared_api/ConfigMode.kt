package com.fennoria.shared_api

/**
 * The settings screen to open directly, passed to the config activity as the int extra
 * "ConfigMode" (a missing or unknown value opens the settings top).
 */
enum class ConfigMode(val value: Int) {
    PUBLISH(2),
    SEARCH(3),
    AD(4),
    NOTIFICATION(5),
    SUBSCRIPTION(6),
    TRANSLATION(7),
}
