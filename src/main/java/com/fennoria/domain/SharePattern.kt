/*
 * Share text format stored as a string. Null or unknown values read back as Full.
 */
package com.fennoria.domain

enum class SharePattern(val rawValue: String) {
    Full("full"),
    BodyOnly("body_only"),
    ;

    companion object {
        fun fromRawValue(value: String?) = entries.firstOrNull { it.rawValue == value } ?: Full
    }
}
