package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.usecase.TranslateUseCase
import com.fennoria.shared_core.util.getHumanReadableContent
import mastodon4j.api.entity.Status

class MstTranslationPresenter(private val fragment: TimelineFragment) {
    fun translateStatusWithConfirm(status: Status) {
        // The translation gets the human-readable form of the content, not the raw content field.
        // Confirmation is left to TranslateUseCase.
        val humanReadableContent = status.humanReadableContent
        TranslateUseCase(fragment).translateWithConfirm(humanReadableContent)
    }
}
