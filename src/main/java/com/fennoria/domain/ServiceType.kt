/*
 * Lists the supported services, each with the string name used for storage and a flag saying
 * whether its accounts carry an instance name.
 */
package com.fennoria.domain

/**
 * マイクロブログの種類
 */
enum class ServiceType(val rawValue: String, val hasInstanceName: Boolean) {
    Twitter("Twitter", hasInstanceName = false),
    Mastodon("Mastodon", hasInstanceName = true),
    Misskey("Misskey", hasInstanceName = true),
    Taittsuu("Taittsuu", hasInstanceName = false),
    Bluesky("Bluesky", hasInstanceName = true),
    ;

    companion object {
        /**
         * Exact, case-sensitive match. Null or unknown strings return null rather than a default,
         * so callers must handle the missing case.
         */
        fun fromString(value: String?): ServiceType? = entries.firstOrNull { it.rawValue == value }
        /**
         * Same entries in declaration order, Twitter first.
         */
        val All: List<ServiceType> = entries
    }

    val isTwitter get() = this == Twitter
    val isMastodon get() = this == Mastodon
    val isMisskey get() = this == Misskey
    val isTaittsuu get() = this == Taittsuu
    val isBluesky get() = this == Bluesky
}
