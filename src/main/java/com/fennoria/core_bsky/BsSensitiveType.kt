/*
 * Maps Bluesky moderation label values to three sensitive-content categories. Each category
 * carries its raw label string, an English display text and a string resource id for its title.
 * extract scans a label list, and fromString converts a single value.
 */
package com.fennoria.core_bsky

import androidx.annotation.StringRes
import com.fennoria.public_resource.R
import work.socialhub.kbsky.model.com.atproto.label.LabelDefsLabel

enum class BsSensitiveType(
        val rawValue: String,
        val displayText: String,
        @StringRes val titleStringId: Int,
) {
    Sexual("sexual", "Suggestive Content", R.string.sensitive_label_sexual),
    Nudity("nudity", "Adult Content", R.string.sensitive_label_nudity),
    Porn("porn", "Adult Content", R.string.sensitive_label_porn);

    companion object {
        /**
         * Returns the first label whose value is sexual, nudity or porn, in list order, skipping
         * labels with a null or any other value. A null or empty list gives null; for example,
         * [spam, porn, sexual] gives Porn.
         */
        fun extract(labels: List<LabelDefsLabel>?): BsSensitiveType? {
            labels?.let {
                for (label in it) {
                    val value = label.`val` ?: continue
                    return when (value) {
                        "sexual" -> {
                            Sexual
                        }

                        "nudity" -> {
                            Nudity
                        }

                        "porn" -> {
                            Porn
                        }

                        else -> {
                            continue
                        }
                    }
                }
            }
            return null
        }

        fun fromString(value: String?): BsSensitiveType? {
            return when (value) {
                "sexual" -> {
                    Sexual
                }

                "nudity" -> {
                    Nudity
                }

                "porn" -> {
                    Porn
                }

                else -> {
                    null
                }
            }
        }
    }
}
