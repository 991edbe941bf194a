/*
 * Which cloud translation service the inline translation uses; All asks both. rawValue is the
 * stored setting.
 */
package com.fennoria.domain

enum class CloudTranslationProviderType(val rawValue: String) {
    Google("google"),
    DeepL("deepl"),
    All("all"),
    ;

    companion object {
        /**
         * Unknown text gives null.
         */
        fun fromString(value: String?): CloudTranslationProviderType? = entries.firstOrNull { it.rawValue == value }
    }
}
