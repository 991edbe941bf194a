package com.fennoria.main.util

import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.FennoRiaEdition

/**
 * The full edition (free flavor): ads unless the monthly pack is subscribed.
 */
class EditionDetectorImpl : EditionDetector {

    override fun getEditionType(): EditionType = EditionType.FullFree

    override fun getFennoRiaEdition(subscribedMonthlyPack: Boolean): String {
        val edition = if (subscribedMonthlyPack) {
            FennoRiaEdition.FreeWithSubscription
        } else {
            FennoRiaEdition.FreeNoSubscription
        }
        return edition.name
    }
}
