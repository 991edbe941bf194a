package com.fennoria.timeline_renderer_api

import android.text.Spanned

/**
 * Converts Misskey's MFM markup into styled text.
 */
interface MfmToSpannedConverter {
    fun convertMfmToSpanned(text: String, textSize: Float): Spanned
}
