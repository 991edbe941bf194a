/*
 * Sends the human-readable content of a Misskey note to a TranslateUseCase built from the fragment
 * and its Google Translate launcher, via translateWithConfirm.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import misskey4j.entity.Note

class MkyTranslationPresenter(private val f: LegacyTimelineFragment) {

    fun translateStatusWithConfirm(note: Note) {
        val text = note.getHumanReadableContent()
        TranslateUseCase(f, f.googleTranslateLauncher).translateWithConfirm(text)
    }
}
