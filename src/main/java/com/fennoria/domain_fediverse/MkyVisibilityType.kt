/*
 * Maps Misskey visibility strings to enum entries, each with its renotable flag set to true.
 */
package com.fennoria.domain_fediverse

enum class MkyVisibilityType(
    val rawValue: String,
    val renotable:Boolean) {
    Public(rawValue = "public", renotable = true),
    Home(rawValue = "home", renotable = true),
    Followers(rawValue = "followers", renotable = true),
    Specified(rawValue = "specified", renotable = true),
    Unknown(rawValue = "unknown", renotable = true);

    companion object {

        /**
         * An unmatched string such as "direct" becomes Public, so Unknown comes back only for the
         * exact text "unknown"; matching in fromValueOrNull is case-sensitive and returns null on
         * no match.
         */
        fun fromValue(rawValue: String): MkyVisibilityType {
            return fromValueOrNull(rawValue) ?: Public
        }

        fun fromValueOrNull(rawValue: String): MkyVisibilityType? {
            for (type in MkyVisibilityType.values()) {
                if (type.rawValue == rawValue) return type
            }
            return null
        }
    }
}
