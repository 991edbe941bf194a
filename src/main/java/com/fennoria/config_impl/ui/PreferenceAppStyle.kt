/*
 * Titles and summaries of the settings rows whose wording names the app's own style: the
 * ついぺん text (tweets) for the full, light and research editions, the ぞーぺん text (posts) for
 * ぞーぺん and the たいぺん text for たいぺん.
 */
package com.fennoria.config_impl.ui

import androidx.annotation.StringRes
import androidx.preference.Preference
import com.fennoria.domain.EditionType

@StringRes
private fun EditionType.pickAppStyle(@StringRes ついぺん: Int, @StringRes ぞーぺん: Int, @StringRes たいぺん: Int): Int =
    when {
        isぞーぺん() -> ぞーぺん
        isたいぺん() -> たいぺん
        else -> ついぺん
    }

fun Preference.setTitleWithAppStyle(@StringRes ついぺん: Int, @StringRes ぞーぺん: Int, @StringRes たいぺん: Int, edition: EditionType) {
    setTitle(edition.pickAppStyle(ついぺん, ぞーぺん, たいぺん))
}

fun Preference.setSummaryWithAppStyle(@StringRes ついぺん: Int, @StringRes ぞーぺん: Int, @StringRes たいぺん: Int, edition: EditionType) {
    setSummary(edition.pickAppStyle(ついぺん, ぞーぺん, たいぺん))
}
