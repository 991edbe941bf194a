/*
 * Turns a note into its human-readable content and passes that text to the shared translate use
 * case, which asks for confirmation before translating.
 */
package com.fennoria.pf_mky_timeline_fragment.presenter

import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.usecase.TranslateUseCase
import misskey4j.entity.Note

class MkyTranslationPresenter(private val f: TimelineFragment) {
    fun translateStatusWithConfirm(note: Note) {
        val text = note.getHumanReadableContent()
        TranslateUseCase(f).translateWithConfirm(text)
    }

}
