/*
 * Sends a status's human-readable content to translation, going through a confirmation step in
 * TranslateUseCase.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.domain_fediverse.humanReadableContent
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.core.usecase.TranslateUseCase
import com.fennoria.domain_fediverse.getHumanReadableContent
import mastodon4j.api.entity.Status

class MstTranslationPresenter(private val fragment: PagerFragmentImpl) {
    fun translateStatusWithConfirm(status: Status) {
        val humanReadableContent = status.humanReadableContent
        // A new use case is built on each call, bound to this fragment and its Google Translate
        // launcher.
        TranslateUseCase(fragment, fragment.googleTranslateLauncher).translateWithConfirm(humanReadableContent)
    }
}
